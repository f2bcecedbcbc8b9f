package crawler.common.filesystem.impl;

/**
 * The local file system in which the in-memory crawl database saves its copies; a class of its
 * own so that its settings stand apart from those of the file system being crawled.
 */
public class RAMStoreLocalFS extends LocalFS {
}
