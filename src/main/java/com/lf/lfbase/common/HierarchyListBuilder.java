/*
 * Reorders a flat array of code/name pairs into depth-first tree order. A code sits at depth d
 * when its length equals the sum of the first d level lengths and it starts with its parent's
 * code. Names of entries with no children get " √" appended.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.util.TextUtils;

public final class HierarchyListBuilder {
   private int counter = 0;
   private String[] resultItems = null;

   /**
    * The result has the input's size; entries that match no level leave null slots at the end.
    */
   public final String[] buildTree(String[] codesAndNames, String[] levelLengths) {
      this.resultItems = new String[codesAndNames.length];
      this.collectChildren(codesAndNames, 1, "", levelLengths);
      return this.resultItems;
   }

   // Depth-first: appends each child code/name pair of parentCode and marks leaves with " √".
   private void collectChildren(String[] codesAndNames, int depth, String parentCode, String[] levelLengths) {
      int codeLength = 0;

      // Depths past the last level reuse the full sum: with lengths {"2","2"}, depth 1 gives 2 and
      // depths 2 and 3 give 4.
      for(int level = 0; level < depth && level < levelLengths.length; ++level) {
         codeLength += TextUtils.parseIntSafe(levelLengths[level]);
      }

      boolean hasChildren = false;

      for(int i = 0; i < codesAndNames.length; i += 2) {
         if (!codesAndNames[i].equalsIgnoreCase(parentCode) && codesAndNames[i].length() == codeLength && codesAndNames[i].indexOf(parentCode) == 0) {
            this.resultItems[this.counter] = codesAndNames[i];
            this.resultItems[this.counter + 1] = codesAndNames[i + 1];
            ++this.counter;
            ++this.counter;
            this.collectChildren(codesAndNames, depth + 1, codesAndNames[i], levelLengths);
            hasChildren = true;
         }
      }

      // No child was written after this node, so counter - 1 is its own name:
      // {"01","A","0101","B"} with {"2","2"} yields {"01","A","0101","B √"}.
      if (!hasChildren && this.counter > 1) {
         this.resultItems[this.counter - 1] = this.resultItems[this.counter - 1] + " √";
      }

   }
}
