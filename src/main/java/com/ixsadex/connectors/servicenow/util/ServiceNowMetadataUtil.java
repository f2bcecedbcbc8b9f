/*
 * Turns one ServiceNow record, given as a map from field name to parsed JSON value, into a
 * PipelineDocument for indexing. process looks up each field's declared type through getType, then
 * picks a Solr dynamic-field suffix and converts the value: strings stay strings, numbers and
 * booleans are parsed from text, dates are parsed with the Joda formatters, and references become
 * document ids through getUrlFromMap and buildId. Fields with no known type go through detectType,
 * which picks the suffix from the Java type of the value. The document id and every reference id
 * share the {instanceURL}/{table}.do?sys_id={sysId} form, so a reference names another indexed
 * document.
 */
package com.ixsadex.connectors.servicenow.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.connectors.servicenow.ServiceNowContext;
import com.ixsadex.connectors.servicenow.exception.ServiceNowException;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowFieldsWrapper;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ixsadex.connectors.servicenow.util.ServiceNowConstants.*;

/**
 * Process metadata to solr document
 */
public class ServiceNowMetadataUtil {

    private Logger logger = LoggerFactory.getLogger(ServiceNowMetadataUtil.class);

    /**
     * Supplies instanceURL for ids and diagnosticMode for logging unknown types.
     */
    private ServiceNowContext context;
    private DateTimeFormatter dateTimeFormatter;
    private DateTimeFormatter dateFormatter;
    /**
     * Pretty-printing Gson used only to turn Map or List values of untyped fields into JSON text.
     */
    private Gson objectMapper;

    public ServiceNowMetadataUtil(ServiceNowContext context) {
        this.context = context;
        this.dateTimeFormatter = DateTimeFormat.forPattern(DATE_TIME_FORMAT);
        this.dateFormatter = DateTimeFormat.forPattern(DATE_FORMAT);
        GsonBuilder builder = new GsonBuilder();
        this.objectMapper = builder.setPrettyPrinting().create();
    }

    /**
     * Builds one document per record; a record without a sys_id makes buildId throw
     * ServiceNowException before any field is read. Null values and fields whose conversion yields
     * null are skipped, and type_s is added last with the table name.
     */
    public PipelineDocument process(String tableName, Map<String, Object> recordData, ServiceNowFieldsWrapper fieldsWrapper) throws ServiceNowException {
        String recordSysId = (String) recordData.get(ServiceNowConstants.JSON_SYS_ID);
        PipelineDocument document = new PipelineDocument(buildId(tableName, recordSysId));

        StringBuilder fieldsStringBuilder = null;

        // Read once so that the same decision governs creating the builder here and appending to
        // it below.
        boolean isDebugEnabled = logger.isDebugEnabled();
        if(isDebugEnabled)
            fieldsStringBuilder = new StringBuilder();

        for(Map.Entry<String, Object> currentEntry: recordData.entrySet()) {

            ServiceNowFieldType fieldType = getType(currentEntry.getKey(), fieldsWrapper);

            if(currentEntry.getValue() == null)
                continue;

            String fieldName = null;
            Object fieldValue = null;

            switch (fieldType) {

                case string:
                case color:
                case condition_string:
                case table_name:
                case html:
                case script_plain:
                case user_image:
                case workflow:
                case GUID:
                case url:
                case wiki_text:
                case choice:
                case video:
                case translated_html:
                case glide_list:
                case translated_text:
                case percent_complete:
                case conditions:
                case phone_number_e164:
                case script:
                case price:
                case field_name:
                    // String
                    String stringValue = (String) currentEntry.getValue();
                    String suffix = SOLR_STRING_SUFFIX;
                    // Example: a 40000-character value for description becomes description_txt,
                    // while a 100-character one becomes description_s.
                    if(stringValue.length() > SOLR_MAX_FIELD_LENGTH) {
                        suffix = SOLR_TEXT_SUFFIX;
                    }
                    fieldName = currentEntry.getKey() + suffix;
                    fieldValue = stringValue;
                    break;
                case float_primitive:
                case decimal:
                case currency:
                    fieldName = currentEntry.getKey() + SOLR_DOUBLE_SUFFIX;
                    fieldValue = toDouble(fieldName, currentEntry.getValue());
                    break;
                case boolean_primitive:
                    fieldName = currentEntry.getKey() + SOLR_BOOLEAN_SUFFIX;
                    fieldValue = toBoolean(fieldName, currentEntry.getValue());
                    break;
                case integer:
                    fieldName = currentEntry.getKey() + SOLR_INTEGER_SUFFIX;
                    fieldValue = toInteger(fieldName, currentEntry.getValue());
                    break;
                case due_date:
                case glide_duration:
                case glide_time:
                case glide_date_time:
                    // On a parse failure fieldName is set but fieldValue stays null, so the error
                    // is logged and the field is not added; an empty string also leaves the value
                    // null.
                    try {
                        fieldName = currentEntry.getKey() + SOLR_DATE_SUFFIX;
                        String dateString = (String) currentEntry.getValue();
                        if (!dateString.isEmpty()) {
                            fieldValue = dateTimeFormatter.parseDateTime(dateString).toDate();
                        }
                    } catch (Exception e) {
                        logger.error("Date time field " + fieldName + " can not be processed: " + e.getMessage(), e);
                    }
                    break;
                case glide_date:
                    try {
                        fieldName = currentEntry.getKey() + SOLR_DATE_SUFFIX;
                        String dateString = (String) currentEntry.getValue();
                        if(!dateString.isEmpty()) {
                            fieldValue = dateFormatter.parseDateTime(dateString).toDate();
                        }
                    } catch (Exception e) {
                        logger.error("Date field " + fieldName + " can not be processed: " + e.getMessage(), e);
                    }
                    break;

                case reference:
                case document_id:
                case domain_id:
                    fieldName = currentEntry.getKey() + SOLR_STRING_SUFFIX;
                    // The value is a map with link and value keys; getUrlFromMap turns it into the
                    // referenced record's document id, or null when the link does not match
                    // PATTERN_TABLE.
                    fieldValue = getUrlFromMap(currentEntry.getValue());
                    break;
                case data_structure:
                    fieldName = currentEntry.getKey() + SOLR_TEXT_SUFFIX;
                    // Kept exactly as received and indexed under the _txt suffix.
                    fieldValue = currentEntry.getValue();
                    break;
                case unknown:
                    Map.Entry<String, Object> entry = detectType(currentEntry.getKey(), currentEntry.getValue());
                    fieldName = entry.getKey();
                    fieldValue = entry.getValue();
                    break;
                // Ignore all the history fields
                case password1:
                case password2:
                case journal:
                case journal_input:
                case journal_list:
                    break;
                default:
                    // Every current constant has a case above, so this branch is only reached for
                    // a constant added to ServiceNowFieldType without a case here.
                    logger.error("Field {} could not be processed, value:\n{}", currentEntry.getKey(), currentEntry.getValue());
                    break;
            }

            if (fieldName != null && fieldValue != null) {

                if(isDebugEnabled) {
                    fieldsStringBuilder.append("\n\t[").append(fieldName).append("]");

                    String value = fieldValue.toString();
                    // Only the debug text is cut to 50 characters plus an ellipsis; the indexed
                    // value keeps its full length.
                    if (value.length() > 50)
                        value = value.substring(0, 50) + "  ...";

                    fieldsStringBuilder.append("\t\t - [").append(value).append("]");
                }

                document.addField(new PipelineField(fieldName, fieldValue));
            }
        }

        if(isDebugEnabled)
            logger.debug("Document {}\nFields:{}", document.getId(), fieldsStringBuilder.toString());

        document.addField(TYPE_STRING_FIELD, tableName);

        return document;
    }

    private String buildId(String tableName, String sysId) throws ServiceNowException {
        StringBuilder builder = new StringBuilder();
        if(sysId == null) {
            throw new ServiceNowException("Retrieved invalid Id");
        }
        builder.append(context.instanceURL)
                .append(SLASH)
                .append(tableName)
                .append(ServiceNowConstants.SYS_ID_PARAMETER)
                .append(sysId);
        return builder.toString();
    }

    private ServiceNowFieldType getType(String fieldName, ServiceNowFieldsWrapper fieldswrapper) {
        String fieldType = fieldswrapper.get(fieldName);
        if(fieldType == null) {
            return ServiceNowFieldType.unknown;
        }
        // The boolean and float type names cannot be enum constants because they are Java
        // keywords, so they are mapped by hand before valueOf.
        if(fieldType.equals(JSON_BOOLEAN)) {
            return ServiceNowFieldType.boolean_primitive;
        }
        if(fieldType.equals(JSON_FLOAT)) {
            return ServiceNowFieldType.float_primitive;
        }

        // valueOf needs an exact, case-sensitive match of a constant name; any other type text
        // falls back to unknown.
        try {
            return ServiceNowFieldType.valueOf(fieldType);
        }
        catch (IllegalArgumentException e) {
            if(context.diagnosticMode)
                logger.info("unknown Field type: {}", fieldName);
            return ServiceNowFieldType.unknown;
        }
    }

    /**
     * Picks the suffix from the runtime type: Integer _i, Long _l, Double _d, Boolean _b, String
     * _s. A Map or List is serialized to JSON and any other type is kept as is, both under _txt.
     * Example: field count holding Integer 5 becomes count_i with value 5.
     */
    private Map.Entry<String, Object> detectType(String fieldName, Object fieldValue) {

        String suffix = SOLR_TEXT_SUFFIX;

        if(fieldValue instanceof Integer) {
            suffix = SOLR_INTEGER_SUFFIX;
        }
        else if(fieldValue instanceof Long) {
            suffix = SOLR_LONG_SUFFIX;
        }
        else if(fieldValue instanceof Double) {
            suffix = SOLR_DOUBLE_SUFFIX;
        }
        else if(fieldValue instanceof Boolean) {
            suffix = SOLR_BOOLEAN_SUFFIX;
        }
        else if(fieldValue instanceof String){
            suffix = SOLR_STRING_SUFFIX;
        }
        else if(fieldValue instanceof Map || fieldValue instanceof List) {
            fieldValue = objectMapper.toJson(fieldValue);
        }

        return new AbstractMap.SimpleEntry<>(fieldName + suffix, fieldValue);
    }

    private Double toDouble(String fieldName, Object doubleObject) {
        try {
            String doubleString = (String) doubleObject;
            if(doubleString.isEmpty()) return null;
            return Double.parseDouble(doubleString);
        } catch (NumberFormatException e) {
            logger.error("Field name: " + fieldName + ". Error: " + e.getMessage(), e);
        }

        return null;
    }

    /**
     * Returns null for an empty string or text that is not a valid int, such as 3.5 or a number
     * beyond Integer range, so the caller drops the field.
     */
    private Integer toInteger(String fieldName, Object integerObject) {
        String integerString = (String) integerObject;
        if(integerString.isEmpty()) return null;
        try {
            return Integer.parseInt(integerString);
        } catch (NumberFormatException e) {
            logger.error("Field name: " + fieldName + ". Error: " + e.getMessage(), e);
        }
        return null;
    }

    private Boolean toBoolean(String fieldName, Object booleanObject) {
        try {
            String booleanString = (String) booleanObject;
            if(booleanString.isEmpty()) return null;
            // Boolean.parseBoolean never throws; any text other than true, in any letter case,
            // gives false.
            return Boolean.parseBoolean(booleanString);
        } catch (Exception e) {
            logger.error("Field name: " + fieldName + ". Error: " + e.getMessage(), e);
        }
        return null;
    }

    private String getUrlFromMap(Object map) throws ServiceNowException {
        if(map == null) return null;
        if (!(map instanceof Map)) return null;
        Map<String, Object> mapData = (Map<String, Object>) map;
        Object linkObject = mapData.get(JSON_LINK);
        Object valueObject = mapData.get(JSON_VALUE);
        if (linkObject != null && valueObject != null) {
            String linkString = (String) linkObject;
            Matcher matcher = PATTERN_TABLE.matcher(linkString);
            if (matcher.matches()) {
                int startIndex = linkString.indexOf(TABLE_PATH);
                int lastIndex = linkString.lastIndexOf(SLASH);
                String tableName = linkString.substring(startIndex + TABLE_PATH.length(), lastIndex);
                return buildId(tableName, (String) valueObject);
            } else{
                return null;
            }
        } else{
            return null;
        }
    }
}
