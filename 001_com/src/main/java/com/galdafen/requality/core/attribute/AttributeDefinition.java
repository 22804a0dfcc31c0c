package com.galdafen.requality.core.attribute;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.valueproviders.ConstValueProvider;
import com.galdafen.requality.core.attribute.valueproviders.GeneratorValueProvider;
import com.galdafen.requality.core.attribute.valueproviders.HtmlValueProvider;
import com.galdafen.requality.core.attribute.valueproviders.IValueProvider;
import com.galdafen.requality.core.attribute.valueproviders.ReferenceValueProvider;
import com.galdafen.requality.core.attribute.valueproviders.TemplValueProvider;

import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

/**
 * Attribute definition class.
 * 
 *
 */
public class AttributeDefinition {
	/**
	 * Attribute value provider instance field.
	 */
	private final IValueProvider valueProvider;
	/**
	 * Attribute origin instance field.
	 */
	private final UUID origin;
	/**
	 * Attribute key instance field.
	 */
	private final String key;
	/**
	 * Attribute availability instance field.
	 */
	private final AttributeAvailability availability;
	/**
	 * Attribute flags instance field.
	 */
	private final int flags;

	/**
	 * Availability defaults to LOCAL, so an attribute built this way is visible only on its origin
	 * node.
	 */
	public AttributeDefinition(final UUID origin, final String key, final IValueProvider vp, final int flag) {
		this(origin, key, AttributeAvailability.LOCAL, vp, flag);
	}

	/**
	 * Flags are derived from the key alone, by the rules in detectFlags.
	 */
	public AttributeDefinition(final UUID origin, final String key, final IValueProvider vp) {
		this(origin, key, vp, detectFlags(key));
	}

	/**
	 * Detects flags for existing key.
	 * 
	 * @param key
	 *            Attribute name.
	 * @return Flags byte value.
	 */
	public static byte detectFlags(final String key) {
		// A "_" prefix sets only HIDDEN. A virtual name sets both VIRTUAL and HIDDEN, so code that
		// checks only isHidden also skips virtual attributes.
		byte res = 0;
		if (key.startsWith("_")) {
			res |= Flag.HIDDEN;
		}
		if (TreeNode.isVirtName(null, key)) {
			res |= Flag.VIRTUAL;
			res |= Flag.HIDDEN;
		}
		return res;
	}

	/**
	 * @param origin
	 *            Origin UUID.
	 * @param key
	 *            Attribute key.
	 * @param av
	 *            Attribute visibility.
	 * @param vp
	 *            Value provider.
	 * @param flags
	 *            Flags field.
	 */
	public AttributeDefinition(final UUID origin, final String key, final AttributeAvailability av, final IValueProvider vp,
					final int flags) {
		this.origin = origin;
		this.availability = av;
		this.valueProvider = vp;
		this.flags = flags;
		this.key = key;
	}

	/**
	 * @param origin
	 *            Origin UUID.
	 * @param key
	 *            Attribute key.
	 * @param type
	 *            Attribute type.
	 * @param value
	 *            Raw value.
	 */
	public AttributeDefinition(final UUID origin, final String key, final AttributeType type, final Object value) {
		// The value is wrapped in a ConstValueProvider as given, without detectValueProvider, so a
		// string containing braces is not turned into a template here.
		this(origin, key, new ConstValueProvider(type, value));
	}

	/**
	 * Checks if current AttributeAvailability is more visible then given.
	 * 
	 * @param other
	 *            Other definition.
	 * @return Check result.
	 */
	boolean isMoreAVVisibleThan(final AttributeDefinition other) {
		// This is a strict ordering, LOCAL < DIRECT_CHILDREN < SUBTREE, and a null other counts as
		// less visible. For example, LOCAL against SUBTREE gives true, while SUBTREE against
		// anything gives false.
		if (other == null) {
			return true;
		}
		final AttributeAvailability pa1 = getAvailability();
		final AttributeAvailability pa2 = other.getAvailability();
		if (pa1.equals(AttributeAvailability.LOCAL)) {
			return !pa2.equals(AttributeAvailability.LOCAL);
		}
		if (pa1.equals(AttributeAvailability.DIRECT_CHILDREN)) {
			return pa2.equals(AttributeAvailability.SUBTREE);
		}
		return false;
	}

	/**
	 * Compares visibility level of AttributeAvailability's in current and other one.
	 * 
	 * @param other
	 *            Other definition.
	 * @return Compare result.
	 */
	boolean isSameAVVisibleWith(final AttributeDefinition other) {
		// A null other counts as having the same visibility.
		if (other == null) {
			return true;
		}
		final AttributeAvailability pa1 = getAvailability();
		final AttributeAvailability pa2 = other.getAvailability();
		return pa1.equals(pa2);
	}

	/**
	 * Checks if current definition is more visible then other one.
	 * 
	 * @param db
	 *            TreeDB instance.
	 * @param other
	 *            Other definition.
	 * @param where
	 *            UUID of node, introduces merge.
	 * @param samemore
	 *            Is need less or equal comparition.
	 * @return Is more visible.
	 */
	public boolean isMoreVisible(final TreeDB db, final AttributeDefinition other, final UUID where, final boolean samemore) {
		// Precedence is decided in order: an origin equal to the merge node wins, then
		// non-generated beats generated, then wider or equal availability wins. With a full tie
		// the result is true, so the current definition is kept.
		if (other == null) {
			return true;
		}
		if (where.equals(getOrigin())) { // if attr origin is current node
			if (!where.equals(other.getOrigin())) {
				return true; // if other attr origin is not this node - this one is more visible
			}
		} else { // if attr origin is not current node
			if (where.equals(other.getOrigin())) {
				return false;
			}
		}
		if (this.isGenerated()) { // if this is generated
			if (!other.isGenerated()) {
				return false; // if other is not generated then it is more visible
			}
		} else { // if this is not generated
			if (other.isGenerated()) {
				return true; // if other attr is generated then this one is more visible
			}
		}
		return isMoreAVVisibleThan(other) || isSameAVVisibleWith(other);
	}

	/**
	 * Returns AttributeDefinition's dependencies.
	 * 
	 * @param as
	 *            Attribute storage instance.
	 * @return
	 */
	public Set<String> getDependencies(final AttributeStorage as) {
		// Only this method and getGenerator tolerate a null provider; getRawValue, getTValue,
		// isGenerated and getType dereference it.
		if (valueProvider == null) {
			return IValueProvider.NULLDEP;
		}
		return valueProvider.getDependencies(as);
	}

	/**
	 * Returns Attribute Availability.
	 * 
	 * @return Visibility level.
	 */
	public AttributeAvailability getAvailability() {
		return availability;
	}

	/**
	 * Gets key.
	 * 
	 * @return Attribute key.
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Gets raw value.
	 * 
	 * @return Raw value.
	 */
	public TypedValue getRawValue() {
		return valueProvider.getRawValue();
	}

	/**
	 * Gets typed value.
	 * 
	 * @param as
	 *            Storage instance.
	 * @return Typed value.
	 */
	TypedValue getTValue(final AttributeStorage as) {
		// A non-null storage is required, but this is checked only when assertions are enabled.
		assert as != null;
		return valueProvider.getTypedValue(getKey(), as);
	}

	/**
	 * Gets origin.
	 * 
	 * @return Attribute definition's origin UUID.
	 */
	public UUID getOrigin() {
		return origin;
	}

	/**
	 * Is template generated.
	 * 
	 * @return Check result.
	 */
	public boolean isGenerated() {
		return valueProvider.getType().equals(GeneratorValueProvider.TYPE);
	}

	/**
	 * Gets attribute type.
	 * 
	 * @return Attribute type.
	 */
	public AttributeType getType() {
		return valueProvider.getAttributeType();
	}

	/**
	 * Check is attribute virtual.
	 * 
	 * @return Check result.
	 */
	public boolean isVirtual() {
		return (flags & Flag.VIRTUAL) == Flag.VIRTUAL;
	}

	/**
	 * Gets value provider.
	 * 
	 * @return Attribute value provider.
	 */
	public IValueProvider getValueProvider() {
		return valueProvider;
	}

	/**
	 * Gets object value.
	 * 
	 * @param as
	 *            Storage instance.
	 * @return Value object.
	 */
	public Object getValue(final AttributeStorage as) {
		final TypedValue tv = getTValue(as);
		// A provider returning null yields a null value instead of an exception.
		if (tv == null) {
			return null;
		}
		return tv.getValue();
	}

	/**
	 * Checks equals ignoring origin.
	 * 
	 * @param obj
	 *            Object to compare.
	 * @return Compare result.
	 */
	public boolean weakEquals(final Object obj) {
		// Key, availability and raw value are compared; origin and flags are never compared.
		if (obj == null) {
			return false;
		}
		if (super.equals(obj)) {
			return true;
		}
		if (!(obj instanceof AttributeDefinition)) {
			return false;
		}
		final AttributeDefinition attr = (AttributeDefinition)obj;
		if (!key.equals(attr.getKey())) {
			return false;
		}
		if (!availability.equals(attr.getAvailability())) {
			return false;
		}
		if (!getValueProvider().getRawValue().equals(attr.getValueProvider().getRawValue())) {
			return false;
		}
		return true;
	}

	/**
	 * Copies current definition replacing origin.
	 * 
	 * @param uuId
	 *            Origin UUID.
	 * @return New instance of AttributeDefinition with new origin UUID.
	 */
	public AttributeDefinition copy(final UUID uuId) {
		// A null or unchanged origin returns this same instance. Otherwise the copy shares the
		// value provider reference and the flags.
		if (uuId == null || uuId.equals(origin)) {
			return this;
		}
		return new AttributeDefinition(uuId, key, availability, valueProvider, flags);
	}

	/**
	 * Transforms AttributeDefinition to Attribute.
	 * 
	 * @param node
	 *            Storage instance.
	 * @return Attribute instance.
	 */
	public Attribute toAttribute(final TreeNode node) {
		return toAttribute(node.attrs());
	}

	/**
	 * Transforms AttributeDefinition to Attribute.
	 * 
	 * @param as
	 *            Storage instance.
	 * @return Attribute instance.
	 */
	public Attribute toAttribute(final AttributeStorage as) {
		return new Attribute(this, as);
	}

	/**
	 * Gets flags field.
	 * 
	 * @return Flags field.
	 */
	public int getFlags() {
		return flags;
	}

	/**
	 * Detects value provider.
	 * 
	 * @param key
	 *            Attribute's key.
	 * @param type
	 *            Attribute's type.
	 * @param val
	 *            Object value.
	 * @return Detected value provider.
	 */
	public static IValueProvider detectValueProvider(final String key, final AttributeType type, final Object val) {
		return detectValueProvider(key, type, detectFlags(key), val);
	}

	/**
	 * Detects value provider.
	 * 
	 * @param key
	 *            Attribute's key.
	 * @param type
	 *            Attribute's type.
	 * @param flag
	 *            Attribute's flag field.
	 * @param val
	 *            Object value.
	 * @return Detected value provider.
	 */
	public static IValueProvider detectValueProvider(final String key, final AttributeType type, final int flag, final Object val) {
		// A key listed in the HTML names overrides the passed type before any other check.
		AttributeType ntyp = type;
		if (Attribute.getHTMLNames().contains(key)) {
			ntyp = AttributeType.HTML;
		}
		// Because && binds tighter than ||, this matches any REFERENCE, or a non-null LIST whose
		// element type is REFERENCE. A LIST value must therefore be a ListValue.
		if (ntyp == AttributeType.REFERENCE || ntyp == AttributeType.LIST
						&& val != null && ((ListValue)val).getType() == AttributeType.REFERENCE) {
			return new ReferenceValueProvider(new TypedValue(ntyp, val));
		}
		// HTML always gets HtmlValueProvider, even with braces. STRING becomes a template only
		// when a "{" is followed later by a "}": "a{b}" qualifies, "}{" does not.
		if ((ntyp == AttributeType.STRING) || (ntyp == AttributeType.HTML)) {
			String av = null;
			if (val != null) {
				av = val.toString();
			}
			if (ntyp == AttributeType.HTML) {
				return new HtmlValueProvider(ntyp, av);
			}
			// A null string falls through to ConstValueProvider.
			if (av != null) {
				final int s = av.indexOf("{");
				if (s > -1 && av.indexOf("}", s) > -1) {
					return new TemplValueProvider(ntyp, av);
				}
			}
		}
		// One templated element anywhere in a string list makes the whole list a template.
		if (ntyp == AttributeType.LIST && val != null && isTemplStringList(((ListValue)val).getType(), val)) {
			return new TemplValueProvider(ntyp, val);
		}
		return new ConstValueProvider(ntyp, val);
	}

	/**
	 * Checks is list of templates.
	 * 
	 * @param listType
	 *            Type of list.
	 * @param val
	 *            List as object.
	 * @return Check result.
	 */
	private static boolean isTemplStringList(final AttributeType listType, final Object val) {
		if ((listType == AttributeType.STRING) || (listType == AttributeType.HTML)) {
			final ListValue lv = (ListValue)val;
			// Each element goes through toString. Nested lists are searched recursively to any
			// depth, and the first match returns true.
			for (Object o : lv.getValues()) {
				final String av = o.toString();
				final int s = av.indexOf("{");
				if (s > -1 && av.indexOf("}", s) > -1) {
					return true;
				}
			}
		}
		if (listType == AttributeType.LIST) {
			final ListValue lv = (ListValue)val;
			for (final Iterator<ListValue> it = lv.giterator(); it.hasNext();) {
				final ListValue i = it.next();
				if (isTemplStringList(i.getType(), i)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Gets attribute's generator.
	 * 
	 * @return Generator instance.
	 */
	public AttributeGenerator getGenerator() {
		if (valueProvider instanceof GeneratorValueProvider) {
			return ((GeneratorValueProvider)valueProvider).getGenerator();
		}
		return null;
	}

	/**
	 * Is attribute hidden.
	 * 
	 * @return Check result.
	 */
	public boolean isHidden() {
		return (flags & Flag.HIDDEN) == Flag.HIDDEN;
	}

	/**
	 * Is attribute read-only.
	 * 
	 * @return Check result.
	 */
	public boolean isReadOnly() {
		return (flags & Flag.READ_ONLY) == Flag.READ_ONLY;
	}

	/**
	 * Checks whether attribute is available on given node.
	 * 
	 * @param node
	 *            Destination node.
	 * @return Check result.
	 */
	public boolean isAvaiableOn(final TreeNode node) {
		// The checks run in order: a null node gives false; no origin means available everywhere;
		// then the origin node itself; then the origin node must still exist and own the
		// attribute.
		if (node == null) {
			return false;
		}
		if (getOrigin() == null) {
			return true;
		}
		if (getOrigin().equals(node.getUUId())) {
			return true;
		}
		final TreeNode or = node.getTreeDB().getNode(getOrigin());
		if (or == null) {
			return false;
		}
		final Attribute ora = or.attrs().getAttribute(getKey());
		// The entry on the origin node must originate there; an entry that node merely inherited
		// does not make this available.
		if ((ora == null) || !ora.getOrigin().equals(or.getUUId())) {
			return false;
		}
		final AttributeAvailability aa = ora.getAvailability();
		final UUID paruid = node.getWorkParentUUID();
		// Any non-LOCAL availability reaches direct work children.
		if (!aa.equals(AttributeAvailability.LOCAL) && (paruid != null) && paruid.equals(getOrigin())) {
			return true;
		}
		// This walks up work parents to the origin; par ends as null when the origin is not an
		// ancestor.
		TreeNode par = node.getWorkParent();
		while ((par != null) && !par.getUUId().equals(or.getUUId())) {
			par = par.getWorkParent();
		}
		// SUBTREE reaches all work descendants, or every node when the origin is a root or virtual
		// root. Otherwise the clone parent is tried, and the recursion stops at a null node.
		return ((or.isRoot() || or.isVRoot() || ((par != null) && par.getUUId().equals(or.getUUId()))) && aa.equals(AttributeAvailability.SUBTREE))
						|| isAvaiableOn(node.getCloneParent());
	}

	/**
	 * The format is key[TYPE]=value(origin), and the origin part is omitted when null.
	 */
	public String toString(final AttributeStorage as) {
		final StringBuilder sb = new StringBuilder(key);
		sb.append('[');
		sb.append(getType());
		sb.append(']');
		sb.append('=');
		sb.append(Attribute.valueToString(as, getType(), getRawValue().getValue()));
		if (origin != null) {
			sb.append('(');
			sb.append(origin);
			sb.append(')');
		}
		return sb.toString();
	}
}
