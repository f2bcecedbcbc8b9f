/*
 * Stores configuration values in one flat map whose keys join a group and a key, and reads them
 * back with loose type conversion.
 */
package com.ixsadex.connectors.common.models;

import java.util.HashMap;
import java.util.Map;

/**
 * A named set of configuration values, kept per group under their keys.
 */
public abstract class ConfigBean {

  public interface Group {
  }

  private String name;
  private final Map<String, Object> values = new HashMap<>();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  protected void init(Group group, String key, Object value) {
    values.put(qualify(group, key), value);
  }

  public Object get(Group group, String key) {
    return values.get(qualify(group, key));
  }

  public boolean getBoolean(Group group, String key) {
    Object value = get(group, key);
    // A Boolean is returned as is. Anything else goes through its text, so a missing value becomes
    // "null" and reads as false.
    return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
  }

  public boolean getBoolean(Group group, String key, boolean defaultValue) {
    return get(group, key) != null ? getBoolean(group, key) : defaultValue;
  }

  public int getInt(Group group, String key) {
    Object value = get(group, key);
    // Numbers are narrowed with intValue and text is parsed. A missing or non-numeric value
    // therefore throws NumberFormatException, as it does in getLong.
    return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
  }

  public long getLong(Group group, String key) {
    Object value = get(group, key);
    return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
  }

  public String getString(Group group, String key) {
    return getString(group, key, null);
  }

  public String getString(Group group, String key, String defaultValue) {
    Object value = get(group, key);
    return value != null ? String.valueOf(value) : defaultValue;
  }

  private static String qualify(Group group, String key) {
    // The group's toString forms the prefix: a group that prints as "connectors", with key "path",
    // gives "connectors.path".
    return group + "." + key;
  }
}
