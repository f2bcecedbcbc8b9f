/*
 * Wraps a Dropwizard MetricRegistry so connector code can create counters, meters and timers by
 * name while keeping an ordered record of pipeline stages. Stages enter one shared set in two
 * ways: addStage stores "type::id" from a field-mapping config, and counter stores the group part
 * that processCounter splits off a counter name when that group begins with "stage.".
 * getPipelineStages exposes the set read-only, and the static processCounter can also be used on
 * its own to split any counter name.
 */
package com.ixsadex.connectors.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorMetrics {
  private static final Logger LOG = LoggerFactory.getLogger( ConnectorMetrics.class );
  private MetricRegistry metricRegistry;
  /**
   * Synchronized LinkedHashSet keeps first-seen order, serializes concurrent adds and drops
   * duplicates.
   */
  private Set<String> stageNames;
  private Context ctx;

  public ConnectorMetrics( MetricRegistry metricRegistry )
  {
    this.metricRegistry = metricRegistry;
    this.stageNames = Collections.synchronizedSet( new LinkedHashSet<String>() );
    LOG.info( "Created ConnectorMetrics" );
  }

  public MetricRegistry getRegistry() {
    return metricRegistry;
  }

  public Map<String, Counter> getCounters() {
    return metricRegistry.getCounters();
  }

  public void addStage( FieldMappingConfig stage ) {
    // A null stage is ignored; a stage with no id is recorded under the "anonymous@" name built by
    // getId.
    if( stage != null )
      stageNames.add( stage.getType() + "::" + getId( stage ) );
  }

  public Counter counter( String name ) {
    // Only names whose group part starts with "stage." are recorded as stages. Names without
    // ".status." give the group "stage" or "connector", which has no dot, so they are never added
    // here.
    String stage = processCounter( name )[ 0 ];
    if( stage.startsWith( "stage." ) )
       this.stageNames.add( stage );
    // The registry returns the existing counter for a name or creates it, so repeated calls share
    // one counter.
    return this.metricRegistry.counter( name );
  }

  public Meter meter( String name ) {
    return this.metricRegistry.meter( name );
  }

  public Timer timer( String name ) {
    return this.metricRegistry.timer( name );
  }

  public Set<String> getPipelineStages() {
    // Read-only view of the live set, so stages added later still show up through it.
    return Collections.unmodifiableSet( stageNames );
  }

  private String getId( StageConfig stageConfig ) {
    String id = stageConfig.getId();
    return ( id != null && !id.isEmpty() )
        ? id :
        "anonymous@" + Integer.toHexString( stageConfig.hashCode() );
  }

  /**
   * Splits a name into {group, counter}. For example, in "stage.parse.status.ok" the marker
   * ".status." is found at 11, giving "stage.parse" and "ok" (8 skips the marker's length);
   * "pipeline.docs" gives "pipeline" and "docs"; any other prefix gives "other" and the whole
   * name.
   */
  public static String[] processCounter( String counterName ) {
    String stageId = null;
    String counterId = null;

    if( counterName.startsWith( "stage." ) || counterName.startsWith( "connector." ) ) {
      int pos = counterName.indexOf( ".status." );
      if( pos != -1 ) {
        stageId = counterName.substring( 0, pos );
        counterId = counterName.substring( pos + 8 );
      } else {
        // Without ".status." the group is the prefix before the first dot ("stage" or "connector"),
        // and the counter part starts right after that dot.
        int dot = counterName.indexOf( '.' );
        stageId = counterName.substring( 0, dot );
        counterId = counterName.substring( dot + 1 );
      }
    } else if( counterName.startsWith( "pipeline." ) ) {
      stageId = "pipeline";
      counterId = counterName.substring( 9 );
    } else if( counterName.startsWith( "context." ) ) {
      stageId = "context";
      counterId = counterName.substring( 8 );
    } else {
      stageId = "other";
      counterId = counterName;
    }

    return new String[]{ stageId, counterId };
  }
}
