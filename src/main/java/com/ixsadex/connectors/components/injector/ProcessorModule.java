/*
 * Guice module that fills a map from input type name to Processor and installs a fallback
 * EmitterConfig with retries off, which another binding can override. The map gets one fixed entry
 * for IncompatibleDataInput, then one entry for each Processor subtype found under each package
 * prefix, all bound as singletons. Each key is the input type named in the processor's generic
 * superclass.
 */
package com.ixsadex.connectors.components.injector;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.OptionalBinder;
import com.ixsadex.connectors.components.processor.EmitterConfig;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processors.IncompatibleDataInput;
import com.ixsadex.connectors.components.processors.content.IncompatibleDataProcessor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ProcessModule is responsible for building and resolving automatically the {@link Processor}.
 *
 */
public class ProcessorModule extends AbstractModule {

  private static final Logger logger = LoggerFactory.getLogger(ProcessorModule.class);

  private final Set<String> packagePrefix;

  public ProcessorModule(String... packagePrefix) {
    // The HashSet drops repeated prefixes, so each one is scanned once; with no prefixes only the
    // fixed entry is bound.
    this.packagePrefix = new HashSet<>(Arrays.asList(packagePrefix));
  }

  @Override
  protected void configure() {
    final MapBinder<String, Processor> binder = MapBinder.newMapBinder(binder(), String.class, Processor.class);
    // default binding
    binder.addBinding(IncompatibleDataInput.class.getCanonicalName()).to(IncompatibleDataProcessor.class)
        .in(Singleton.class);

    // If two processors produce the same key, including a scanned one keyed on
    // IncompatibleDataInput, Guice rejects the map binding when the injector is built.
    packagePrefix.forEach(p -> bindClasses(scanPackages(p), binder));

    // add default config if one is missing
    OptionalBinder.newOptionalBinder(binder(), EmitterConfig.class).setDefault()
        .toInstance(EmitterConfig.builder().retryPolicyEnabled(false).build());
  }

  private void bindClasses(Set<Class<? extends Processor>> processors, MapBinder<String, Processor> binder) {
    logger.debug("Binding Processors.size={}", processors.size());
    for (Class<? extends Processor> processor : processors) {
      // The input type is taken from the generic superclass name, e.g. "Processor<Foo>" gives "Foo".
      String typeName = processor.getGenericSuperclass().getTypeName();
      // getTypeName gives qualified names, so "com.a.Processor<com.a.FooInput>" splits into
      // "com.a.Processor" and "com.a.FooInput>", and removing the last character leaves
      // "com.a.FooInput". A superclass without a type argument has no "<", so split[1] throws and
      // configure fails.
      String[] split = typeName.split("<");
      String generic = split[1];
      generic = generic.substring(0, generic.length() - 1);
      logger.debug("Binding class={}, genericSuperclass={}, generics={}", processor.getCanonicalName(), typeName,
          generic);
      binder.addBinding(generic).to(processor).in(Singleton.class);
    }
  }

  private Set<Class<? extends Processor>> scanPackages(String packagePrefix) {
    logger.debug("Start package scanner={}", packagePrefix);
    // Reflections scans the classpath under this prefix and lists every type extending Processor
    // found there.
    final Reflections internal = new Reflections(packagePrefix);
    return internal.getSubTypesOf(Processor.class);
  }
}
