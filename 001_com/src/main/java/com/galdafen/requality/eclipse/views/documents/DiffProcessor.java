package com.galdafen.requality.eclipse.views.documents;

import java.util.LinkedList;

import org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch;

/**
 * Character diff of two texts (diff-match-patch), where each block also tells where it ends in
 * the original and in the replacement text.
 */
public class DiffProcessor {

	public enum Operation {
		DELETE, INSERT, EQUAL
	}

	/**
	 * One block of the diff. The offsets are the positions just after the block in the original
	 * and in the replacement text; a block that is not in one of the texts ends where the previous
	 * block ends in that text.
	 */
	public static class Diff {
		private Operation operation;
		private String text;
		private int originalOffset;
		private int replacementOffset;

		public Diff(Operation operation, String text, int originalOffset, int replacementOffset) {
			this.operation = operation;
			this.text = text;
			this.originalOffset = originalOffset;
			this.replacementOffset = replacementOffset;
		}

		public Operation getOperation() {
			return operation;
		}

		public String getText() {
			return text;
		}

		public int getOriginalOffset() {
			return originalOffset;
		}

		public int getReplacementOffset() {
			return replacementOffset;
		}

		@Override
		public String toString() {
			return "Diff(" + operation + ",\"" + text + "\"," + originalOffset + "," + replacementOffset + ")";
		}
	}

	private DiffMatchPatch dmp = new DiffMatchPatch();

	/**
	 * Finds the differences between original and replacement.
	 * @param checklines whether a line-level diff is run first on long texts (faster, less
	 *            optimal)
	 */
	public LinkedList<Diff> diff_main(String original, String replacement, boolean checklines) {
		LinkedList<Diff> result = new LinkedList<Diff>();
		int orig = 0;
		int repl = 0;
		// Offsets run over both texts. Original "abc" and replacement "axc" give EQUAL "a" (1,1),
		// DELETE "b" (2,1), INSERT "x" (2,2), EQUAL "c" (3,3).
		for (DiffMatchPatch.Diff d : dmp.diffMain(original, replacement, checklines)) {
			// The library operation is matched by name, so the three constant names must stay
			// DELETE, INSERT and EQUAL or valueOf throws.
			Operation op = Operation.valueOf(d.operation.name());
			// Inserted text is not in the original, so the original offset stays where the
			// previous block ended.
			if (op != Operation.INSERT) {
				orig += d.text.length();
			}
			if (op != Operation.DELETE) {
				repl += d.text.length();
			}
			result.add(new Diff(op, d.text, orig, repl));
		}
		return result;
	}
}
