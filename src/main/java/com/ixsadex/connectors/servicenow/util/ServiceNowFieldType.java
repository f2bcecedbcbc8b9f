/*
 * Lists the field types the metadata processor recognises, each of which selects a Solr suffix and
 * conversion there; boolean_primitive and float_primitive stand for the boolean and float types,
 * whose names are Java keywords, and unknown covers any unrecognised type.
 */
package com.ixsadex.connectors.servicenow.util;

public enum ServiceNowFieldType {
    boolean_primitive,
    float_primitive,
    integer,
    GUID,
    journal_input,
    workflow,
    wiki_text,
    video,
    url,
    translated_text,
    translated_html,
    string,
    glide_time,
    table_name,
    script_plain,
    script,
    reference,
    price,
    phone_number_e164,
    percent_complete,
    password2,
    password1,
    glide_list,
    journal_list,
    journal,
    user_image,
    html,
    field_name,
    glide_duration,
    due_date,
    domain_id,
    document_id,
    decimal,
    glide_date_time,
    glide_date,
    data_structure,
    currency,
    condition_string,
    conditions,
    color,
    choice,
    unknown
}
