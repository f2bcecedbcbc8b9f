/*
 * Guesses type hint strings for a field value from its runtime class. getHints maps each scalar to
 * one hint and sends arrays and collections to getCollectionHints, which calls getHints again on
 * the first element when all elements share one class and then adds field_multi_valued.
 */
package com.ixsadex.connectors.utils;

import com.google.common.collect.Iterables;

import java.lang.reflect.Array;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TypeHintGuesser {

    private static final Logger LOG = LoggerFactory.getLogger(TypeHintGuesser.class);

    public static Collection<String> getHints(Object value) {
        Set<String> hints = new HashSet<>();
        // The value must be non-null, since getClass is called on it directly.
        if (value.getClass().isArray()) {
            // Copy the array elements (object or primitive) into a list
            int length = Array.getLength(value);
            List<Object> elements = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                // Array.get boxes primitive elements, so an int[] of two numbers becomes two
                // Integer elements and yields type_integer plus field_multi_valued.
                elements.add(Array.get(value, i));
            }
            hints.addAll(getCollectionHints(elements));
        } else if (value instanceof Collection) {
            hints.addAll(getCollectionHints((Collection<?>) value));
        } else if (value instanceof Double) {
            hints.add("type_double");
        } else if (value instanceof Float) {
            hints.add("type_float");
        } else if (value instanceof Long) {
            hints.add("type_long");
        } else if (value instanceof Integer) {
            hints.add("type_integer");
        } else if (value instanceof Boolean) {
            hints.add("type_boolean");
        } else if (value instanceof String) {
            try {
                // Strings that ISO_INSTANT accepts, a UTC instant with a T separator and a zone,
                // are hinted as dates; any other string falls back to type_string.
                DateTimeFormatter.ISO_INSTANT.parse((String) value);
                hints.add("type_date");
            } catch (DateTimeParseException ignored) {
                hints.add("type_string");
            }
        } else {
            // Classes not matched above, such as BigDecimal or Character, reach this branch.
            LOG.warn(String.format("Unknown type of value [%s], hinting to TEXT_EN", value));
            hints.add("text_en");
        }
        return hints;
    }

    private static Collection<String> getCollectionHints(Collection<?> values) {
        // An empty collection yields no hints at all, not even field_multi_valued.
        if (values.isEmpty()) {
            return Collections.emptySet();
        }

        // Classes are compared exactly, so a list holding 1 and 2L has two classes (Integer and
        // Long) and is hinted as type_string plus field_multi_valued.
        Set<Class> types = values.stream().map(Object::getClass).collect(Collectors.toSet());
        if (types.size() == 1) {
            // getHints returns a new HashSet, so adding the multi-valued hint to it changes no
            // shared state.
            Collection<String> hints = getHints(Iterables.get(values, 0));
            hints.add("field_multi_valued");
            return hints;
        } else {
            // Mixed types in the collection. Everything becomes a STRING...
            return new HashSet<>(Arrays.asList(
                    "type_string",
                    "field_multi_valued"
            ));
        }
    }

}
