/*
 * Takes a fixed snapshot of a CrawlItem for a delete: the constructor copies its ID, parent ID,
 * signature, crawl error and delete-by field. The outcome of the delete is then recorded later
 * through markAsDeleted and setDeleteError. toString and toSimpleMap report both the copied state
 * and that outcome.
 */
package crawler.common;

import crawler.common.util.Utils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class DeleteItem implements Serializable {

  public static final long serialVersionUID = Version.CURRENT.getMajorVersion();
  
  private final String id;
  private final String parentID;
  private final long signature;
  private final CrawlItemException error;
  /**
   * Only deleted and deleteError change after construction, so later changes to the source
   * CrawlItem never show up here.
   */
  private boolean deleted;
  private DeleteItemException deleteError;
  private String deleteByField;
  
  public DeleteItem(CrawlItem ci) {
    id = ci.getID();
    parentID = ci.getParentID();
    signature = ci.getSignature();
    error = ci.getError();
    // Falls back to "id" when the crawl item has no delete-by field. FetchItem.delete is what sets
    // that field, so an item deleted any other way still gets a field name.
    deleteByField = ci.getDeleteByField() != null ? ci.getDeleteByField() : "id";
  }
  
  public String getID() {
    return id;
  }
  
  public String getParentID() {
    return parentID;
  }

  public long getSignature() {
    return signature;
  }
  
  public boolean isError() {
    return null != error;
  }
  
  public CrawlItemException getError() {
    return error;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public boolean isDeleteError() {
    return null != deleteError;
  }

  public DeleteItemException getDeleteError() {
    return deleteError;
  }
  
  public void setDeleteError(DeleteItemException deleteError) {
    this.deleteError = deleteError;
  }
  
  public void markAsDeleted() {
    this.deleted = true;
  }
  
  @Override
  public String toString() {
    StringBuilder ret = new StringBuilder();
    ret.append("id: ").append(id).append(Utils.NEWLINE);
    ret.append("parentID: ").append(parentID).append(Utils.NEWLINE);
    ret.append("signature: ").append(signature).append(Utils.NEWLINE);
    // No newline follows here because each optional section below starts with its own, so the text
    // never ends in a blank line.
    ret.append("deleted: ").append(deleted);
    
    if (isError()) {
      ret.append(Utils.NEWLINE).append("error:").append(Utils.NEWLINE);
      ret.append("\t").append("componentNumber: ").append(error.getComponentNumber()).append(Utils.NEWLINE);
      ret.append("\t").append("stackTrace:");
      // Splitting on \r?\n handles both line-ending styles, so each stack-trace line gets its own
      // double-tab indent.
      for (String line : ExceptionUtils.getStackTrace(error).split("\\r?\\n")) {
        ret.append(Utils.NEWLINE).append("\t").append("\t").append(line);
      }
    }
    
    if (isDeleteError()) {
      ret.append(Utils.NEWLINE).append("deleteError:").append(Utils.NEWLINE);
      ret.append("\t").append("componentNumber: ").append(deleteError.getComponentNumber()).append(Utils.NEWLINE);
      ret.append("\t").append("stackTrace:");
      for (String line : ExceptionUtils.getStackTrace(deleteError).split("\\r?\\n")) {
        ret.append(Utils.NEWLINE).append("\t").append("\t").append(line);
      }
    }
    
    return ret.toString();
  }

  public Map<String, Object> toSimpleMap() {
    // A LinkedHashMap keeps keys in insertion order, and the error and deleteError keys are
    // present only when they are set.
    LinkedHashMap<String, Object> m = new LinkedHashMap<>();
    m.put("deleteID", id);
    m.put("parentID", parentID);
    m.put("signature", signature);
    m.put("deleted", deleted);
    if (isError()) {
      m.put("error", getError());
    }
    if (isDeleteError()) {
      m.put("deleteError", getDeleteError());
    }
    return m;
  }

  public String getDeleteByField() {
    return deleteByField;
  }

}
