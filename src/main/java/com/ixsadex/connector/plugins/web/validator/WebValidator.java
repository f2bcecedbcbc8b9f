/*
 * Validates the injected web connector configuration by flagging access-token secret parameters
 * whose names also appear among the plain request parameters. Errors are collected into a set and
 * wrapped in a result built from the same config. If no access-token request URL is configured,
 * the check is skipped and no errors are reported.
 */
package com.ixsadex.connector.plugins.web.validator;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.web.config.WebConfig;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationContext;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.schema.ValidationError;

import crawler.common.tokenauth.AccessTokenRequestParam;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebValidator implements ValidationComponent {
    private static final Logger logger = LoggerFactory.getLogger(WebValidator.class);

    private final WebConfig config;

    @Inject
    public WebValidator(WebConfig config) {
        this.config = config;
    }

    @Override
    public ConnectorConfigValidationResult validateConfig(ValidationContext validationContext) {
        logger.info("Validating connector configuration...");

        Set<ValidationError> errors = new HashSet<>();

        // Each link of the chain is null-checked, so a config without authentication, token
        // settings or request URL passes straight through.
        if (config.properties().crawlAuthenticationConfig() != null &&
            config.properties().crawlAuthenticationConfig().accessTokenConfig() != null &&
            config.properties().crawlAuthenticationConfig().accessTokenConfig().requestUrl() != null) {
            List<String> params = config.properties().crawlAuthenticationConfig().accessTokenConfig().params()
                .stream().map(AccessTokenRequestParam::name).collect(Collectors.toList());
            // For example, params [a, b] and secret params [b] yield one "duplicate" error for b;
            // matching is by exact name.
            config.properties().crawlAuthenticationConfig().accessTokenConfig().secretParams().stream()
                    .filter(p -> params.contains(p.name()))
                    .forEach(p -> errors.add(new ValidationError(
                            "Secret Parameters", p.name(), "duplicate",
                            String.format("Secret parameter %s is already defined in the parameter list", p.name()))));
        }

        // An empty error set is still passed, producing a result with no errors.
        return ConnectorConfigValidationResult.builder(config)
            .withErrors(errors)
            .build();
    }
}
