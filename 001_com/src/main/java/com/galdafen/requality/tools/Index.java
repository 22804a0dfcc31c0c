/*
 * Represents a signed decimal position as two digit strings: a natural part that carries any minus
 * sign, and a fraction part. This lets new sibling positions be made between or after existing
 * ones with no fixed precision. findGreaterIndex steps up to the next whole number, and
 * findMiddleIndex adds two values and halves the sum, both working digit by digit. The
 * getNextIndex methods sort a node's shown children by index and use these two operations to place
 * a new entry. A shared instance at Integer.MAX_VALUE stands for an undefined position.
 */
package com.galdafen.requality.tools;

import com.galdafen.requality.core.SortingSettings;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.TreeNodeComparator;

import java.util.Comparator;
import java.util.Map;
import java.util.UUID;

public class Index implements Comparable<Index> {

	/**
	 * Allows at most one leading minus followed by any number of digits, including none, so the
	 * empty string passes.
	 */
	private static String NumberRegex = "(-){0,1}\\d*";

	/**
	 * Must stay below NumberRegex, since static fields initialise in text order and the
	 * constructor matches against it. isUndefined accepts only this exact instance.
	 */
	private static Index undefInd = create(Integer.valueOf(Integer.MAX_VALUE).toString());

	public boolean isUndefined() {
		return undefInd == this;
	}

	/**
	 * Moves a leading minus into a flag, strips leading zeros from the natural part and trailing
	 * zeros from the fraction, and makes an all-empty result plain 0 with no sign. Thus
	 * "-007","50" becomes -7.5, "-0","" becomes 0, and 0.5 is kept as natural "" with fraction
	 * "5".
	 */
	private Index(String natural, String fraction) {
		if (natural == null) {
			natural = "";
		}
		if (!natural.matches(NumberRegex)) {
			throw new IllegalArgumentException("illegal natural part: " + natural);
		}
		boolean minus = false;
		int i = 0;
		while (natural.startsWith("-")) {
			minus = !minus;
			natural = natural.substring(1);
		}
		while (i < natural.length() && natural.charAt(i) == D0) {
			++i;
		}
		if (i > 0) {
			natural = natural.substring(i);
		}
		if (fraction == null) {
			fraction = "";
		}
		if (!fraction.matches(NumberRegex)) {
			throw new IllegalArgumentException("illegal number fraction part: " + fraction);
		}
		i = fraction.length() - 1;
		while (i >= 0 && fraction.charAt(i) == D0) {
			--i;
		}
		if (i < fraction.length() - 1) {
			fraction = fraction.substring(0, i + 1);
		}
		if (natural.equals("") && fraction.equals("")) {
			natural = "0";
			minus = false;
		}
		this.natural = (minus ? "-" : "") + natural;
		this.fraction = fraction;
	}

	protected String natural;

	// minus - in natural
	protected String fraction;

	protected static Index create(String natural, String fraction) {
		return new Index(natural, fraction);
	}

	/**
	 * Splits at the first dot. If either part fails the pattern, the whole value becomes 0 rather
	 * than throwing; for example, "1.2.3" leaves fraction "2.3" and gives 0.
	 */
	public static Index create(String str) {
		int i = str.indexOf('.');
		String natural;
		String fraction;
		if (i >= 0) {
			natural = str.substring(0, i);
			fraction = str.substring(i + 1);
		} else {
			natural = str;
			fraction = "";
		}
		if (!natural.matches(NumberRegex) || !fraction.matches(NumberRegex)) {
			natural = "";
			fraction = "";
		}
		return create(natural, fraction);
	}

	public static Index createOne() {
		return create("1");
	}

	private static Index Index0 = create("0");

	public static Index getZero() {
		return Index0;
	}

	@Override
	public String toString() {
		if (fraction.length() > 0) {
			return natural + '.' + fraction;
		} else {
			if (natural.length() > 0) {
				return natural;
			} else {
				return "0";
			}
		}
	}

	/**
	 * Compares the signed naturals first. Only on a tie are the fractions compared as text, which
	 * works because trailing zeros were stripped: 2.5 vs 2.45 compares "5" with "45", so 2.5 is
	 * larger.
	 */
	public int compareTo(Index index) {
		int res = compareNaturalSigned(natural, index.natural);
		if (res != 0) {
			return res;
		}
		return compareFraction(fraction, index.fraction, natural.startsWith("-"), index.natural.startsWith("-"));
	}

	/**
	 * Drops the fraction and steps the natural part up by one, so 2.7 gives 3 and -2.3 gives -1.
	 * The undefined index maps to itself.
	 */
	public Index findGreaterIndex() {
		if (isUndefined())
			return undefInd;
		return create(incNatural(natural), null);
	}

	private boolean sumMoreOne(String fraction, String anotherFraction) {
		if (fraction != null && anotherFraction != null && fraction.length() >= 1
				&& anotherFraction.length() >= 1) {
			// Adds both fractions in full; a "1." overflow means the fractions together carry
			// into the natural part. For .6 and .5, the sum 1.1 gives true.
			return sumFraction(fraction, anotherFraction).startsWith("1.");
		} else {
			return false;
		}
	}

	/**
	 * Swaps the pair so this is the smaller, then halves the sum of the naturals and carries the
	 * remainder into the fraction. For 1.6 and 2.5 the fractions carry, the naturals sum to 4, and
	 * halving gives 2 with remainder flag 1. The fraction step then gives 05, for 2.05. Equal
	 * values return this.
	 */
	public Index findMiddleIndex(Index index) {
		// An undefined bound is treated as open, so the result only has to lie above the defined
		// value.
		if (index.isUndefined())
			return findGreaterIndex();
		if (isUndefined())
			return index.findGreaterIndex();
		int compare = compareTo(index);
		if (compare == 0)
			return this;
		if (compare > 0) {
			return index.findMiddleIndex(this);
		}
		if (compareNaturalSigned(natural, index.natural) < 0) {
			String[] middleNat = middleNatural(natural, index.natural, sumMoreOne(this.fraction, index.fraction))
					.split("[|]");
			return create(middleNat[0], middleFraction(fraction, index.fraction, middleNat[1]));
		} else {
			// With the same natural part only the fractions are averaged; for example, 2.3 and 2.4
			// give 2.35.
			return create(natural, middleFraction(fraction, index.fraction, "0"));
		}
	}

	private static String middleNatural(String natural1, String natural2, boolean sumMoreOne) {
		return div2Natural(sumNatural(natural1, natural2, sumMoreOne), sumMoreOne);
	}

	private static final char D0 = '0';
	private static final char D1 = '1';
	private static final char D9 = '9';
	private static final int N10 = 10;

	/**
	 * Orders unsigned digit strings by length, then digit by digit. This relies on the constructor
	 * having removed leading zeros; an empty string counts as 0.
	 */
	static int compareNatural(String n1, String n2) {
		if (n1.length() == 0)
			n1 = "0";
		if (n2.length() == 0)
			n2 = "0";
		int l1 = n1.length(), l2 = n2.length();
		if (l1 < l2) {
			return -1;
		}
		if (l1 > l2) {
			return 1;
		}
		for (int i = 0; i < l1; i++) {
			char d1 = n1.charAt(i), d2 = n2.charAt(i);
			if (d1 < d2) {
				return -1;
			}
			if (d1 > d2) {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Two negatives compare in reverse, so -3 is below -2; when exactly one is negative, that one
	 * is smaller.
	 */
	static int compareNaturalSigned(String n1, String n2) {
		boolean m1 = n1.startsWith("-");
		boolean m2 = n2.startsWith("-");
		if (m1 && m2) {
			return -compareNatural(n1, n2);
		}
		if (!m1 && !m2) {
			return compareNatural(n1, n2);
		}
		if (m1 && !m2) {
			return -1;
		}
		return 1;
	}

	/**
	 * Adds one, or for a negative moves one step toward zero, working from the last digit with a
	 * carry or borrow. For example, 199 gives 200, 999 gives 1000, and -10 gives -09, whose
	 * leading zero create later strips.
	 */
	static String incNatural(String n) {
		StringBuilder res = new StringBuilder();
		boolean extra = true;
		boolean minus = false;
		if (n.startsWith("-")) {
			minus = true;
			n = n.substring(1);
		}
		for (int i = n.length() - 1; i >= 0; i--) {
			char digit = n.charAt(i);
			int d = char2digit(digit);
			if (extra) {
				if (digit == D9 && minus == false) {
					res.append(D0);
				} else if (digit == D0 && minus == true) {
					res.append(D9);
				} else {
					res.append(digit2char(d + ((minus) ? -1 : 1)));
					extra = false;
				}
			} else {
				res.append(n.charAt(i));
			}
		}
		if (extra && minus == false) {
			res.append(D1);
		}
		// The borrow ran past every digit of a negative, e.g. natural "-" of -0.5, so the result
		// is 0 with no sign.
		if (extra && minus == true) {
			minus = false;
		}
		return (minus ? "-" : "") + res.reverse().toString();
	}

	static String middleNatural(String n1, String n2) {
		return middleNatural(n1, n2, false);
	}

	static String sumNatural(String n1, String n2) {
		return sumNatural(n1, n2, false);
	}

	/**
	 * Pads the shorter number with leading zeros and adds from the right. sumMoreOne adds one unit
	 * to the last digit only, so 12 + 9 gives 21, or 22 with the flag.
	 */
	static String sumNatural(String n1, String n2, boolean sumMoreOne) {
		StringBuilder res = new StringBuilder();
		int extra = 0;
		while (n1.length() < n2.length())
			n1 = D0 + n1;
		while (n2.length() < n1.length())
			n2 = D0 + n2;
		int index1 = n1.length() - 1;
		int index2 = n2.length() - 1;
		while (index1 >= 0 || index2 >= 0) {
			int d1 = (index1 >= 0) ? char2digit(n1.charAt(index1)) : 0;
			int d2 = (index2 >= 0) ? char2digit(n2.charAt(index2)) : 0;
			int d = d1 + d2 + extra;
			if (sumMoreOne == true) {
				sumMoreOne = false;
				d = d + 1;
			}
			if (d >= N10) {
				d -= N10;
				extra = 1;
			} else {
				extra = 0;
			}
			res.append(digit2char(d));
			index1--;
			index2--;
		}
		if (extra == 1) {
			res.append(D1);
		}
		return res.reverse().toString();
	}

	static String div2Natural(String n) {
		return div2Natural(n, false);
	}

	/**
	 * Halves by long division from the left and returns "quotient|remainder", omitting a leading
	 * zero quotient digit: 21 gives "10|1" and 1 gives "|1". The flag forces the remainder to 1.
	 */
	static String div2Natural(String n, boolean minormoreone) {
		StringBuilder res = new StringBuilder();
		int extra = 0;
		boolean first = true;
		for (int i = 0; i < n.length(); i++) {
			int d = char2digit(n.charAt(i)) + extra * N10;
			extra = d % 2;
			if (first && d <= 1) {
			} else {
				res.append(digit2char(d / 2));
				first = false;
			}
		}
		res.append("|");
		if (minormoreone == true) {
			extra = 1;
		}
		res.append(extra);
		return res.toString();
	}

	/**
	 * Compares fractions as text, reversed when both values are negative, since a larger fraction
	 * then means a smaller value.
	 */
	static int compareFraction(String f1, String f2, boolean minusf1, boolean minusf2) {
		if (minusf1 == true && minusf2 == false) {
			return -1;
		}
		if (minusf1 == false && minusf2 == true) {
			return 1;
		}
		if (minusf1 == true && minusf2 == true) {
			return -f1.compareTo(f2);
		}
		return f1.compareTo(f2);
	}

	static String middleFraction(String f1, String f2, String add) {
		return div2Fraction(sumFraction(f1, f2), add);
	}

	/**
	 * Adds two fractions aligned at the point, working from the right and dropping zero digits at
	 * the end of the sum. A carry out becomes a leading "1.", so 6 + 5 gives "1.1" and 5 + 5 gives
	 * "1.".
	 */
	static String sumFraction(String f1, String f2) {
		StringBuilder res = new StringBuilder();
		int l1 = f1.length(), l2 = f2.length();
		int length = Math.max(l1, l2);
		int extra = 0;
		boolean first = true;
		for (int i = length - 1; i >= 0; i--) {
			int d1 = (i < l1) ? char2digit(f1.charAt(i)) : 0;
			int d2 = (i < l2) ? char2digit(f2.charAt(i)) : 0;
			int d = d1 + d2 + extra;
			if (d >= N10) {
				d -= N10;
				extra = 1;
			} else {
				extra = 0;
			}
			if (!first || d > 0) {
				res.append(digit2char(d));
				first = false;
			}
		}
		if (extra == 1) {
			res.append('.');
			res.append(D1);
		}
		return res.reverse().toString();
	}

	static String div2Fraction(String f) {
		return div2Fraction(f, "0");
	}

	/**
	 * Halves a fraction, starting from the remainder handed down by the natural part; a leading
	 * "1." carry is removed and flips that remainder. A final odd remainder appends a 5, so 7 with
	 * add 0 gives 35.
	 */
	static String div2Fraction(String f, String add) {
		int extra = add.equals("1") ? 1 : 0;
		if (f.startsWith("1.")) {
			f = f.substring(2);
			extra = (extra + 1) % 2;
		}
		StringBuilder res = new StringBuilder();
		for (int i = 0; i < f.length(); i++) {
			int d = char2digit(f.charAt(i)) + extra * N10;
			extra = d % 2;
			res.append(digit2char(d / 2));
		}
		if (extra > 0) {
			res.append(digit2char((extra * N10) / 2));
		}
		return res.toString();
	}

	/**
	 * Replaces each digit by the midpoint of itself and 10 until one rises, e.g. "3" gives "6". A
	 * fraction made only of nines, e.g. "9", gets a 5 appended, giving "95".
	 */
	static String greaterFraction(String f) {
		StringBuilder res = new StringBuilder();
		boolean found = false;
		for (int i = 0; i < f.length(); i++) {
			int d = char2digit(f.charAt(i));
			int r = (d + N10) / 2;
			res.append(r);
			if (r > d) {
				found = true;
				break;
			}
		}
		if (!found) {
			res.append(digit2char(5));
		}
		return res.toString();
	}

	static int char2digit(char digit) {
		return digit - D0;
	}

	static char digit2char(int number) {
		return (char) (number + D0);
	}

	public static Index getNextIndex(String type, TreeNode parent, TreeNode ref) {
		return getNextIndex(type, parent, ref, true);
	}

	public static SortingSettings DEFAULT_INDEX_SORTING = SortingSettings
			.init(SortingSettings.SortingMethod.BY_INDEX, false);

	/**
	 * An entry in the map under the node's UUID overrides the node's own index.
	 */
	public static Index getFuncOrIndex(TreeNode node, Map<UUID, Index> func) {
		Index i = func.get(node.getUUId());
		if (i == null)
			i = node.getIndex();
		return i;
	}

	/**
	 * Places like the four-argument form with new entries after the last child, but sorts children
	 * by the overriding indexes, with null ones first.
	 */
	public static Index getNextIndex(TreeNode parent, Map<UUID, Index> indexfunc, TreeNode ref2) {
		Index ind = createOne();
		// get next node to the ref2, in one level

		TreeNode ref = ref2;
		if (ref == parent)
			ref = null;

		TreeNode[] children = parent.getSortedShownChildren(new Comparator<TreeNode>() {

			@Override
			public int compare(TreeNode o1, TreeNode o2) {
				Index i1 = getFuncOrIndex(o1, indexfunc);
				Index i2 = getFuncOrIndex(o2, indexfunc);
				if (i1 == null)
					return (i2 == null) ? 0 : -1;
				if (i2 == null)
					return 1;
				return i1.compareTo(i2);
			}

		}, null);

		// check where is node between children
		boolean found = false;
		if (ref != null) {
			for (int i = 0; i < children.length; i++) {
				TreeNode n1 = children[i];

				if (n1.getUUId().equals(ref.getUUId())) {
					found = true;
					if (i < children.length - 1) {
						// found folowing
						TreeNode n2 = children[i + 1];
						return getFuncOrIndex(n1, indexfunc).findMiddleIndex(getFuncOrIndex(n2, indexfunc));

					} else {
						// reference is last - just increase index
						return getFuncOrIndex(n1, indexfunc).findGreaterIndex();
					}

				}

			}
		}
		// With no usable reference, the new index goes after the last sorted child, staying
		// undefined if that child is undefined; with no children it is 1.
		if (!found || ref == null) {
			if (children.length > 0) {
				Index indx = getFuncOrIndex(children[children.length - 1], indexfunc); // last in the sorted list
				if (!indx.isUndefined())
					ind = indx.findGreaterIndex();
				else
					ind = indx;

			}

		}

		return ind;
	}

	/**
	 * Gives a new child of parent an index between ref2 and its next shown sibling, or above ref2
	 * when ref2 is last. When ref2 is parent, null or not among the children, tobegin picks a
	 * place before the first child and false picks one after the last; with no children the result
	 * is 1.
	 */
	public static Index getNextIndex(String type, TreeNode parent, TreeNode ref2, boolean tobegin) {
		Index ind = createOne();
		// get next node to the ref2, in one level

		TreeNode ref = ref2;
		if (ref == parent)
			ref = null;

		TreeNode[] children = parent.getSortedShownChildren(TreeNodeComparator.getComparator(DEFAULT_INDEX_SORTING), null);

		// check where is node between children
		boolean found = false;
		if (ref != null) {
			for (int i = 0; i < children.length; i++) {
				TreeNode n1 = children[i];

				if (n1.getUUId().equals(ref.getUUId())) {
					found = true;
					if (i < children.length - 1) {
						// found folowing
						TreeNode n2 = children[i + 1];
						return n1.getIndex().findMiddleIndex(n2.getIndex());

					} else {
						// reference is last - just increase index
						return n1.getIndex().findGreaterIndex();
					}

				}

			}
		}
		if (!found || ref == null) {
			if (children.length > 0) {
				if (tobegin) {
					// place before the first child
					Index indx = children[0].getIndex();
					// An undefined first child gives 1; otherwise the result is midway to zero,
					// e.g. a first child at 1 gives 0.5.
					if (indx.isUndefined())
						ind = new Index("1", "");
					else
						ind = indx.findMiddleIndex(getZero());
				} else {
					Index indx = children[children.length - 1].getIndex(); // last in the sorted list
					if (!indx.isUndefined())
						ind = indx.findGreaterIndex();
					else
						ind = indx;

				}
				
				
			}
		}

		return ind;
	}

	/**
	 * Numeric equality through compareTo, so another Index holding the undefined value equals the
	 * undefined instance.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Index) {
			Index sec = (Index) obj;
			return this.compareTo(sec) == 0;
		}
		return false;
	}

	/**
	 * Checks only the natural part against the digits of Integer.MAX_VALUE, so both the undefined
	 * index and 2147483647.5 count.
	 */
	public boolean isEmpty() {
		return natural.equals(Integer.valueOf(Integer.MAX_VALUE).toString());
	}
	
	public static Index getUndefined() {
		return undefInd;
	}
}
