/*
 * Represents one queued web driver request as a Future that delegates to a Guava SettableFuture.
 * Each request carries a random request id and an optional URL. set or setException completes the
 * request once, and any get waiting on it then returns or throws.
 */
package com.ixsadex.connectors.webdriver;

import com.google.common.util.concurrent.SettableFuture;

import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class WebDriverFuture implements Future<WebDriverResult> {
  /**
   * Creates a fresh UUID for each request; it appears in the engine's log and error messages.
   */
  private final String requestId = UUID.randomUUID().toString();
  private final String url;
  private final SettableFuture<WebDriverResult> future = SettableFuture.create();

  public WebDriverFuture(String url) {
    this.url = url;
  }

  public WebDriverFuture() {
    // WebDriverEngine.authenticate builds requests this way, so a null URL marks an authentication
    // request.
    this.url = null;
  }

  /**
   * Completes the request with a result; SettableFuture returns false if it is already completed
   * or cancelled.
   */
  public boolean set(WebDriverResult value) {
    return future.set(value);
  }

  /**
   * Completes the request as failed; a waiting get throws an ExecutionException with the cause.
   */
  public boolean setException(Throwable throwable) {
    return future.setException(throwable);
  }

  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    return future.cancel(mayInterruptIfRunning);
  }

  @Override
  public boolean isCancelled() {
    return future.isCancelled();
  }

  @Override
  public boolean isDone() {
    return future.isDone();
  }

  @Override
  public WebDriverResult get() throws InterruptedException, ExecutionException {
    return future.get();
  }

  @Override
  public WebDriverResult get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
    return future.get(timeout, unit);
  }

  public String getUrl() {
    return url;
  }

  public String getRequestId() {
    return requestId;
  }

}
