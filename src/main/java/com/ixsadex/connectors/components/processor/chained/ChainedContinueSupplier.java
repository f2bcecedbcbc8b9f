/*
 * Evaluates a chain of boolean checks where each next check runs only if the previous one passed,
 * then runs a fallback when the chain stopped on false.
 */
package com.ixsadex.connectors.components.processor.chained;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public class ChainedContinueSupplier {

  private ChainedContinueSupplier() {
  }

  public static ChainedSupplier chained(BooleanSupplier condition) {
    return new ChainedSupplier(condition);
  }

  /**
   * Each instance holds a result already computed, since the constructor calls the supplier once.
   * Example: chained(() -> true).ifContinue(() -> false).ifContinue(c).orElse(a) never evaluates c
   * and calls a with false.
   */
  public static class ChainedSupplier {
    boolean condition;

    ChainedSupplier(BooleanSupplier condition) {
      this.condition = condition.getAsBoolean();
    }

    public ChainedSupplier ifContinue(BooleanSupplier next) {
      if (condition) {
        return new ChainedSupplier(next);
      }
      return this;
    }

    /**
     * The action runs only when the last evaluated check was false, so its argument is always
     * false.
     */
    public void orElse(Consumer<Boolean> action) {
      if (!condition) {
        action.accept(condition);
      }
    }
  }
}
