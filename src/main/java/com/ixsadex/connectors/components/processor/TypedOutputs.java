/*
 * Static factories that turn a TypedInput into an error or skip output whose id is the input's
 * inputId.
 */
package com.ixsadex.connectors.components.processor;

import com.ixsadex.connectors.components.processor.model.GsonModel;
import com.ixsadex.connectors.components.processor.model.TypedError;
import com.ixsadex.connectors.components.processor.model.TypedSkip;

import java.util.Set;

public class TypedOutputs {

  private TypedOutputs() {
  }

  /**
   * The returned object keeps a reference to input and calls inputId on every getId call, instead
   * of storing the id once here.
   */
  public static TypedError emittedError(GsonModel.TypedInput input, String error) {
    return new TypedError() {
      @Override
      public String error() {
        return error;
      }

      @Override
      public String getId() {
        return input.inputId();
      }
    };
  }

  /**
   * The conditions set is returned exactly as given, not copied, so later changes to it are
   * visible through the skip.
   */
  public static TypedSkip emittedSkip(GsonModel.TypedInput input, Set<String> conditions) {
    return new TypedSkip() {
      @Override
      public String getId() {
        return input.inputId();
      }

      @Override
      public Set<String> conditions() {
        return conditions;
      }
    };
  }
}
