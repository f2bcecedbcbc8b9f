/*
 * Describes the Azure repository data source type: it recognizes Azure input through the
 * suggester, builds its schema from AzureConfig, and validates a configured data source.
 * Validation runs the base checks first, then opens a storage account connection, and only if that
 * works checks that the named blob container or table exists, chosen by service_type. Each problem
 * is returned as a ValidationError keyed by the field at fault rather than thrown.
 */
package com.ixsadex.connectors.azure.type;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.azure.AzureConfig;
import com.ixsadex.connectors.azure.service.AzureService;
import com.ixsadex.connectors.azure.service.impl.AzureBlobService;
import com.ixsadex.connectors.azure.service.impl.AzureTableService;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.suggester.Suggester;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.table.CloudTable;

import java.util.List;

public class AzureType extends DataSourceType {
  public AzureType() {
    super("Repository", "Crawl Azure objects.", "Azure");
  }

  protected void addConnectorSpecificSchema() {
  }

  public boolean canHandleInput(String input) {
    return Suggester.DataSourceSuggestionChecker.AZURE.test(input);
  }

  public DataSource suggestDSConfig(String input, String dataSourceType) {
    return null;
  }

  /**
   * If the base checks report anything, those errors come back unchanged, so the connection checks
   * run only on a data source that already passed them; otherwise the result holds at most one
   * connection error or one existence error.
   */
  @Override
  public List<ValidationError> validate(DataSource ds) {
    List<ValidationError> errors = super.validate(ds);
    if (!errors.isEmpty()) {
      return errors;
    }
    CloudStorageAccount cloudStorageAccount;
    try {
      cloudStorageAccount = AzureService.getAzureConnection(ds);
    } catch (Exception e) {
      // Setting null here makes the variable definitely assigned for the check below; the
      // connection failure is recorded against storage_account with the exception kept as its
      // cause.
      cloudStorageAccount = null;
      errors.add(new ValidationError("storage_account", ds.getString("storage_account"), "Unable to connect to Azure with the supplied credentials. Check the credentials and that the Azure service is available.", e));
    }

    // With no account, the container and table checks cannot run, so validation stops here.
    if (cloudStorageAccount == null) {
      return errors;
    }

    // The service_type is matched exactly, so any value other than Azure Blob or Azure Table gets
    // no existence check.
    if (ds.getString("service_type").equals("Azure Blob")) {
      String azureStorageContainer = ds.getString("storage_container");
      CloudBlobContainer cloudBlobContainer;
      try {
        cloudBlobContainer = AzureBlobService.getAzureBlobContainer(ds, azureStorageContainer);
        if (!cloudBlobContainer.exists()) {
          errors.add(new ValidationError("storage_container", ds.getString("storage_container"), "The Azure storage container: " + azureStorageContainer + " does not exist."));
        }
      } catch (Exception e) {
        // A failed container lookup gets the same message as a missing container, with the
        // exception attached.
        errors.add(new ValidationError("storage_container", ds.getString("storage_container"), "The Azure storage container: " + azureStorageContainer + " does not exist.", e));
      }
    }
    if (ds.getString("service_type").equals("Azure Table")) {
      // The tables field is used here as one table name.
      String tableName = ds.getString("tables");
      CloudTable cloudTable;
      try {
        cloudTable = AzureTableService.getAzureCloudTable(ds, tableName);
        if (!cloudTable.exists()) {
          errors.add(new ValidationError("tables", ds.getString("tables"), "The Azure table: " + tableName + " does not exist."));
        }
      } catch (Exception e) {
        errors.add(new ValidationError("tables", ds.getString("tables"), "The Azure table: " + tableName + " does not exist.", e));
      }
    }
    return errors;
  }

  public ObjectType getSchema() {
    return SchemaGenerator.processObject(AzureConfig.class);
  }
}
