/*
 * Collapses change events into at most one event per object id, kept in a map that lives as long
 * as the reducer. Each reduceEvents call handles one page: invalid types are dropped, each
 * object's events are reduced in order, and the page's winners are merged into the accumulated map
 * with the same rule. The result can then be read, emitted as candidates, or passed to a consumer.
 */
package com.ixsadex.connectors.components.events;

import com.google.common.collect.Lists;
import com.ixsadex.connectors.components.processor.TypedEmitter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventsReducer {
  private static final Logger logger = LoggerFactory.getLogger(EventsReducer.class);

  /**
   * Only these types survive; NO_SUPPORTED and UNKNOWN events are dropped before reduction.
   */
  private static final List<EventContext.EventType> VALID_EVENTS =
      Lists.newArrayList(EventContext.EventType.FULL_INDEX, EventContext.EventType.PARTIAL_INDEX, EventContext.EventType.DELETE);

  private final Map<String, EventContext> events = new HashMap<>();

  private EventsReducer() {
  }

  public static EventsReducer create() {
    return new EventsReducer();
  }

  public <E extends EventContext> EventsReducer reduceEvents(Supplier<List<E>> list) {
    return reduceEvents(list.get());
  }

  public <E extends EventContext> EventsReducer reduceEvents(List<E> list) {
    reduce(list);
    return this;
  }

  public <E extends EventContext> EventsReducer reduceEvents(Iterator<List<E>> iterator) {
    // Pages are reduced one at a time in iteration order, so later pages win over earlier ones.
    iterator.forEachRemaining(this::reduce);
    return this;
  }

  /**
   * Returns the live internal map, not a copy, so later reduceEvents calls change what the caller
   * holds.
   */
  public Map<String, EventContext> relevantEvents() {
    return events;
  }

  public void emitRelevantEvents(TypedEmitter ctx) {
    events.values().forEach(event -> ctx.emitCandidate(event::candidate));
  }

  private <E extends EventContext> Map<String, EventContext> reduce(List<E> list) {
    Map<String, EventContext> old = new HashMap<>(events);
    Map<String, EventContext> current = reduceEventsObjectsPage(list);

    // The collector's map supplier is the events field itself, so results are merged into it in
    // place: old entries meet themselves and stay unchanged, and each page winner is combined with
    // the stored event via doReduction(stored, new).
    return Stream.of(old, current)
        .flatMap(map -> map.entrySet().stream())
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, this::doReduction, () -> events));
  }

  private <E extends EventContext> Map<String, EventContext> reduceEventsObjectsPage(List<E> eventsObjectsPage) {
    if (eventsObjectsPage.isEmpty()) {
      return Collections.emptyMap();
    }

    // groupingBy keeps each object's events in page order, which findMostRelevant relies on.
    final Map<String, List<EventContext>> groups = eventsObjectsPage.stream().collect(Collectors.groupingBy(EventContext::objectId));

    return groups.values()
      .stream()
      .map(this::filterInvalidEvents)
      .filter(filtered -> !filtered.isEmpty())
      .map(this::findMostRelevant)
      .collect(Collectors.toMap(EventContext::objectId, e -> e));
  }

  private List<EventContext> filterInvalidEvents(List<EventContext> events) {
    return events.stream().filter(event -> VALID_EVENTS.contains(event.type())).collect(Collectors.toList());
  }

  private EventContext findMostRelevant(List<EventContext> events) {
    if (events.size() == 1) {
      return events.get(0);
    }
    return findMostRelevant(events.get(0), events.subList(1, events.size()));
  }

  private EventContext findMostRelevant(EventContext identity, List<EventContext> events) {
    return events.stream().reduce(identity, this::doReduction);
  }

  private EventContext doReduction(EventContext left, EventContext right) {
    final EventContext.EventType typeLeft = left.type();
    final EventContext.EventType typeRight = right.type();

    logger.debug("Reducing L{}/{} R{}/{}", left.objectId(), typeLeft, right.objectId(), typeRight);

    // The later event wins unless a FULL_INDEX would be replaced by a PARTIAL_INDEX: FULL then
    // PARTIAL keeps FULL, PARTIAL then FULL gives FULL, and anything followed by DELETE gives
    // DELETE.
    if (typeLeft.equals(typeRight)) {
      return right;
    } else if (typeLeft.equals(EventContext.EventType.FULL_INDEX) && typeRight.equals(EventContext.EventType.PARTIAL_INDEX)) {
      return left;
    } else {
      return right;
    }
  }

  public void processEvents(Consumer<EventContext> eventConsumer) {
    events.values().forEach(eventConsumer);
  }
}
