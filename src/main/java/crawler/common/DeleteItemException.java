/*
 * Checked exception that carries a message, the underlying cause and the number of the component
 * whose delete failed.
 */
package crawler.common;

/**
 * Why an emitter could not delete an item.
 */
public class DeleteItemException extends Exception {

  private static final long serialVersionUID = 1L;

  private final int componentNumber;

  public DeleteItemException(String message, Throwable cause, int componentNumber) {
    super(message, cause);
    this.componentNumber = componentNumber;
  }

  public int getComponentNumber() {
    return componentNumber;
  }
}
