package com.ixsadex.connectors;

import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.HashMap;

import javax.inject.Singleton;

/**
 * Plain HashMap of connectors, bound as a singleton.
 */
@AutoBindSingleton
@Singleton
public class ConnectorsRegistryMap extends HashMap<String, Connector> {

}
