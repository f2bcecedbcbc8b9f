package com.ixsadex.connectors.registry;

import com.ixsadex.connectors.Connector;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.HashMap;

import javax.inject.Singleton;

/**
 * Just a simple wrapper around a Map for use by guice
 */
@AutoBindSingleton
@Singleton
public class ConnectorsRegistryMap extends HashMap<String, Connector> {
}
