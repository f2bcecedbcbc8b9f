/*
 * Guice module that builds a string-keyed map of singleton Processor bindings. configure first
 * registers the fallback processor, then scans each given package prefix with Reflections for
 * Processor subtypes and binds each one under the fully qualified name of the input type in its
 * generic superclass. ProcessorRunner later looks processors up in this map by the input model's
 * class name.
 */
package com.ixsadex.connectors.components.injector;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.MapBinder;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processors.NotFoundInput;
import com.ixsadex.connectors.components.processors.content.NotFoundProcessor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessorModule extends AbstractModule {
  private static final Logger logger = LoggerFactory.getLogger(ProcessorModule.class);

  /**
   * Held as a set, so a prefix passed twice is scanned only once.
   */
  private final Set<String> packagePrefix;

  public ProcessorModule(String... packagePrefix) {
    this.packagePrefix = new HashSet<>(Arrays.asList(packagePrefix));
  }

  @Override
  protected void configure() {
    final MapBinder<String, Processor> binder = MapBinder.newMapBinder(binder(), String.class, Processor.class);

    //always add fallback first
    binder.addBinding(NotFoundInput.class.getCanonicalName()).to(NotFoundProcessor.class).in(Singleton.class);

    packagePrefix.forEach(p -> bindClasses(scanPackages(p), binder));
  }

  private void bindClasses(Set<Class<? extends Processor>> processors, MapBinder<String, Processor> binder) {
    logger.info("Binding Processors.size={}", processors.size());

    for (Class<? extends Processor> processor : processors) {
      // For a direct subclass such as Processor<com.example.FooInput>, the type name is that
      // string; splitting on "<" gives "com.example.FooInput>" and dropping the last character
      // gives the key "com.example.FooInput".
      final String typeName = processor.getGenericSuperclass().getTypeName();
      final String[] split = typeName.split("<");
      String generic = split[1];
      generic = generic.substring(0, generic.length() - 1);
      logger.debug("Binding class={}, genericSuperclass={}, generics={}", processor.getCanonicalName(), typeName, generic);
      binder.addBinding(generic).to(processor).in(Singleton.class);
    }
  }

  private Set<Class<? extends Processor>> scanPackages(String packagePrefix) {
    logger.info("Start package scanner={}", packagePrefix);
    final Reflections internal = new Reflections(packagePrefix);
    return internal.getSubTypesOf(Processor.class);
  }
}
