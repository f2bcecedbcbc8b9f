/*
 * Runs as a worker thread that repeatedly takes typed (type, URL) entries from the shared
 * JiveConsumerHelper and dispatches each one by type. Each handler fetches a Jive object or page
 * through JiveClientHelper and sends the result on through the helper. Place handlers also
 * schedule child place and content tasks, and page handlers pass the page links back so the next
 * page gets queued. The loop runs while the shared running flag is set and the thread is not
 * interrupted. It sleeps whenever the queue yields nothing and counts consecutive idle polls, a
 * count that other code can read through getIdleCycles.
 */
package com.ixsadex.connectors.jive.consumer;

import com.google.common.base.Strings;
import com.ixsadex.connectors.jive.helper.JiveClientHelper;
import com.ixsadex.connectors.jive.util.JiveConstants;
import com.ixsadex.connectors.jive.util.JiveUtil;
import com.ixsadex.connectors.jive.wrapper.JivePageWrapper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiveConsumerWorker implements Runnable
{
	private Logger logger = LoggerFactory.getLogger(JiveConsumerWorker.class);
	private final JiveConsumerHelper helper;
	private final JiveClientHelper clientHelper;
	/**
	 * Number of consecutive polls that found no item. It resets to 0 on every processed item and
	 * is forced to MAX_IDLE_CYCLES when run exits. It is atomic so another thread can read it
	 * through getIdleCycles.
	 */
	private final AtomicInteger idleCyclesCounter;
	/**
	 * Shared with the creator of this worker. Clearing it stops the loop after the current entry,
	 * and it also makes processPlaceContents hand the remaining page items back as "content" tasks
	 * instead of sending them.
	 */
	private final AtomicBoolean running;
	
	public JiveConsumerWorker( JiveConsumerHelper helper, JiveClientHelper clientHelper, AtomicBoolean running)
	{
		this.helper = helper;
		this.clientHelper = clientHelper;
		this.running = running;
		this.idleCyclesCounter = new AtomicInteger(0);
	}

	private boolean isRunning()
	{
		return this.running.get() && !Thread.currentThread().isInterrupted();
	}
	
	@Override
	public void run()
	{
		try
		{
			logger.info("Worker [{}] running",Thread.currentThread().getName());
			while( isRunning())
			{
				// A null entry means nothing is queued yet; the worker counts an idle cycle and
				// waits before polling again.
				Map.Entry<String, String> entry = helper.getItem();
				if( entry == null)
				{
					idleCyclesCounter.incrementAndGet();
					try
					{
						Thread.sleep(JiveConstants.WAIT_FOR_ITEM);
					}
					catch (InterruptedException e)
					{
						logger.warn("Worker interrupted while waiting for items to process");
						// Restoring the interrupt flag makes isRunning return false on the next
						// check, so an interrupt during the wait ends the loop instead of being
						// swallowed.
						Thread.currentThread().interrupt();
					}
				}
				else
				{
					idleCyclesCounter.set(0);
					processEntry(entry);
				}
			}

		}catch( Throwable t )
		{
			// Any Throwable that escapes an entry handler ends this worker's loop, though most
			// handlers catch their own errors first.
			logger.error("Unexpected exception in jive worker",t);
        } 
		finally
        {
			logger.info("Consumer worker [{}] finished",Thread.currentThread().getName());
			// Setting the counter to the maximum lets getIdleCycles report the worker as finished,
			// whether the loop ended normally, by interrupt or by an error.
			idleCyclesCounter.set(JiveConstants.MAX_IDLE_CYCLES);
        }		
		
	}
	
	/**
	 * The key selects the handler and the value is normally a URL; for "attachment" it is a
	 * comma-joined list of four values. Matching is case-sensitive, so "CRAWL_PLACE_CONTENTS" must
	 * arrive in upper case while the other types are lower case. "content" and "retry_object" take
	 * the same path, and an unknown type is only logged. A null key makes the switch throw, which
	 * run catches.
	 */
	private void processEntry(Map.Entry<String, String> entry)
	{
		String urlType = entry.getKey();
		String url = entry.getValue();
		logger.info(String.format("Processing entry: <%s>",entry.toString()));
		switch (urlType)
		{
		case "content":
			processData( url);
			break;
		case "retry_object":
			processData( url);
			break;
		case "crawl_place":
			processSinglePlace(url);
			break;
		case "CRAWL_PLACE_CONTENTS":
            processPlaceContents(url, "CRAWL_PLACE_CONTENTS");
			break;
		case "re_crawl_place":
			recrawlSinglePlace(url);
			break;
		case "re_crawl_modifed_contents":
	        processPlaceContents(url, "re_crawl_modifed_contents");
			break;
		case "re_crawl_deleted_contents":
            processDeleteBatch(url,"re_crawl_deleted_contents");
			break;
		case "re_crawl_deleted_places":
			processDeleteBatch(url,"re_crawl_deleted_places");
			break;
		case "announcement_batch":
            processPlaceContents(url, "announcement_batch");
            break;
		case "attachment":
			processAttachmentContent(url, "attachment");
			break;
		case "users_batch":
			processPlaceContents(url, "users_batch");
			break;
		case "re_crawl_deleted_people":
			processDeleteBatch(url,"re_crawl_deleted_people");
			break;
		case "crawl_personal_blog":
			processPersonalBlog(url,"crawl_personal_blog");
			break;
		case "re_crawl_personal_blog":
			processPersonalBlog(url,"re_crawl_personal_blog");
			break;
		default:
			logger.warn("Invalid item type: [{}]",urlType);
			break;
		}
	}
	
    
	private void processSinglePlace( String placeURL)
	{
		try {
			// The steps run in order: send the place itself, record its HTML reference in the
			// hierarchy, stamp its start time, then produce child place and content tasks. A null
			// fetch result skips all of these steps.
			Map<String, Object> placeData = clientHelper.getObject(placeURL,"crawl_place");
			if( placeData == null)
			{
				return;
			}
			
		    this.helper.generateAndSend( placeData);
		    
	        helper.addHierarchyPlace( placeURL, JiveUtil.getResourcesHTMLRef(placeData));
		    
	        // recrawlSinglePlace later reads this start time and uses it as the lower bound for
	        // modified content.
	        helper.setPlaceStartTime( placeURL, JiveUtil.getCurrentTime());
	        
            helper.producePlacesTask( placeData);
            
            helper.produceContentTask( placeData);
	        
	        // store after creating content tasks
	        helper.storePlaceUpdatedDate( placeURL, placeData);
	        
		} catch (Throwable t) {
			logger.error("Error while getting place data: " + t.getMessage(), t);
		}
	}
	
	/**
	 * Handles one page of a paginated listing. A null page returns before the URL is cleared from
	 * the failed items, so a failed fetch keeps its failed entry.
	 */
	private void processPlaceContents( String placeContentsURL, String indexAction)
	{
		try {
			JivePageWrapper pageWrapper = clientHelper.getPage(placeContentsURL, indexAction);
			if( pageWrapper == null){
				return;
			}
			
			helper.removeFailedItem(placeContentsURL);
            
            logger.info("retrieved {} objects from page: [{}]", pageWrapper.list.size(),placeContentsURL);
            
            if( "announcement_batch".equals( indexAction))
            {
            	updateAnnouncementPermissions( placeContentsURL, pageWrapper);
            }
            
            for(Map<String, Object> currentContentData : pageWrapper.list)
            {
            	// Once running is cleared, each remaining item is queued as a "content" task by
            	// its self reference and not sent from here.
            	if(!running.get())
 	            {
            		helper.createProducerTask("content", JiveUtil.getResourcesSelfRef(currentContentData));
 	            }
 	            else
 	            {  
            		// process contents batch
                	try
                	{
                		switch (indexAction)
    					{
    					case "CRAWL_PLACE_CONTENTS":
    					case "re_crawl_modifed_contents":
    					case "users_batch":
    			            helper.generateAndSend( currentContentData);
    						break;
    					case "persons_personal_blog":
	    	        		String personalBlogURL = JiveUtil.getResourcesBlogRef(currentContentData);
    	        			if( Strings.isNullOrEmpty(personalBlogURL))
    	        			{
    	    					String userRestURL = JiveUtil.getResourcesSelfRef(currentContentData);
    	    					String userHtmlURL = JiveUtil.getResourcesHTMLRef(currentContentData);
    	    					logger.info("User: [{},{}], does not have personal blog",userRestURL,userHtmlURL);
    	        			}
            				
            				break;
    					case "announcement_batch":
    	            		processAnnouncement( currentContentData);
    						break;
    					default:
    						logger.warn("Invalid index actions: [{}]",indexAction);
    						break;
    					}
                	}catch( Exception e)
                	{
                		// Catching per item means one bad item is logged and skipped without
                		// stopping the rest of the page or the next-page setup.
                		logger.info("Problem while processing batch item. Item will be ignored",e);
                	}
 	            }
            }

			// continue with next page for  paginated urls
			if( pageWrapper.links != null)
			{
				// With null links no next producer is set up, and the pagination for this action
				// stops here.
				helper.setupNextProducer(indexAction, pageWrapper.links);
			}
			
		} catch (Throwable t) {
			logger.error("Error while getting place content page: " + t.getMessage(), t);
		}
	}
	
	private void processAttachmentContent( String contentURL, String indexAction)
	{
		try
		{
			// Expected format is "attachmentURL,parentHtmlURL,parentRestURL,tag". With more than
			// four parts the extras are ignored. With fewer, the warning is logged and urls[3]
			// then throws, and the catch below logs it.
			String[] urls = contentURL.split(",");
			if( urls.length != 4)
			{
				logger.warn("Invalid attachment URL: [{}]. It should contain attachment and parent URLs",contentURL);
			}
			String attachmentURL = urls[0];
			String parentHtmlURL = urls[1];
			String parentRestURL = urls[2];
			String attachmentTag = urls[3];
			Map<String, Object> objectData = clientHelper.getObject(attachmentURL, indexAction);
			if( objectData == null)
			{
				return;
			}
		    // just add parent references
			objectData.put("parent.contentID",parentHtmlURL);
			objectData.put("parent",parentRestURL);
			objectData.put("parent.resources.self.ref",parentRestURL);
			objectData.put("_lw_attachments_tag",attachmentTag);
		    this.helper.generateAndSend( objectData);
		    
		} catch (Throwable t) {
			logger.error("Error while getting content data: " + t.getMessage(), t);
		}
	}
	
	private void processData( String contentURL)
	{
		try {
			// The fetch uses the "content" action even when the entry type was "retry_object".
			Map<String, Object> objectData = clientHelper.getObject(contentURL, "content");
			if( objectData == null)
			{
				return;
			}

		    this.helper.generateAndSend( objectData);
		    
		} catch (Throwable t) {
			logger.error("Error while getting content data: " + t.getMessage(), t);
		}
	}
	
	/*
	 * Recrawl place
	 */
	private void recrawlSinglePlace( String placeURL)
	{

		// Re-sends the place only if its data changed or its permissions changed, then schedules a
		// re-crawl of its children.
		try {
			Map<String, Object> placeData = clientHelper.getObject( placeURL,"re_crawl_place");
			
			if( placeData == null)
			{
				return;
			}
			
	        String htmlURL = JiveUtil.getResourcesHTMLRef(placeData);
	        String restURL = JiveUtil.getResourcesSelfRef(placeData);
	        
			// data was changed or permissions where updated
		    boolean isUpdated = helper.isPlaceUpdated(placeData);
		    // The updated date is stored only when the place changed, so an unchanged place keeps
		    // its previous date.
		    if( isUpdated)
		    {
		    	helper.storePlaceUpdatedDate( placeURL, placeData);
		    }
		    
		    // This result decides both whether the place is re-sent and whether all of its
		    // contents or only the modified ones are scheduled below.
		    boolean hasNewPermissions = helper.hasNewPermissions(placeData, restURL);
			logger.info("Permissions for place: [{},{}] have {} changed",restURL,htmlURL, hasNewPermissions? "" : "NOT ");
		    
            if( isUpdated || hasNewPermissions)
            {
       		    this.helper.generateAndSend( placeData);
            }
            
            String startTime = null;
            try
            {
            	// The previous start time must be read before it is overwritten below. A missing
            	// value records a failed "re_crawl_place" request and returns without producing
            	// child tasks.
            	startTime = helper.getPlaceStartTime( placeURL);
            }catch(Exception e)
            {
            	// no start time for given place; record it as a failed request
            	logger.warn("Error while retrieving start time for place: [{}]",placeURL);
            	helper.addFailedRequest(placeURL, "re_crawl_place");
            	return;
            }
            // update start time for current place
        	helper.setPlaceStartTime( placeURL, JiveUtil.getCurrentTime());
        	
        	 // check if place has subsets places and recrawl them too
            helper.producePlacesTask(placeData);
		    
        	// New permissions re-send every content item. Otherwise only items modified since the
        	// previous start are requested; for example, a place last stamped at T1 and re-crawled
        	// at T2 asks for changes since T1, and T2 is stored for the next run.
        	if( hasNewPermissions)
        	{
            	helper.produceContentTask(placeData);
        	}
        	else
        	{
        		helper.produceModifiedContentTask(placeData,startTime);
        	}
		    
		} catch (Throwable t) {
			logger.error("Error while getting place data(re-crawl): " + t.getMessage(), t);
		}
	}
	
	private void processDeleteBatch( String batchContentURL, String indexAction)
	{
		try {
			JivePageWrapper pageWrapper = clientHelper.getPage(batchContentURL,indexAction);
			if( pageWrapper == null)
			{
				return;
			}

			helper.removeFailedItem(batchContentURL);
            
            logger.info("retrieved {} deleted objects, {}", pageWrapper.list.size(),indexAction);
            
            // The "url" field of each deleted item is collected into a set, so duplicates on a
            // page are sent only once.
            Set<String> toDeleteSet = new HashSet<String>();
            for(Map<String, Object> currentContentData : pageWrapper.list)
            {
				String deletedContentURL = (String) currentContentData.get("url");
				toDeleteSet.add( deletedContentURL);
            }

		    // Deleted places go to sendDeletePlaces, while deleted contents and deleted people
		    // both go to sendDeleteContents.
		    switch (indexAction)
			{
			case "re_crawl_deleted_places":
				this.helper.sendDeletePlaces( toDeleteSet);
				break;
			case "re_crawl_deleted_contents":
			case "re_crawl_deleted_people":
				this.helper.sendDeleteContents( toDeleteSet);
				break;
			default:
				logger.warn("Invalid type: [{}]",indexAction);
				break;
			}
			
            // continue with next page
            if( pageWrapper.links != null)
			{
			    helper.setupNextProducer(indexAction, pageWrapper.links);
			}
		    
		} catch (Throwable t) {
			logger.error("Error while getting re-crawl contents page: " + t.getMessage(), t);
		}
	}
	
	
	public void processAnnouncement( Map<String,Object> announcementData)
	{
		try
		{
			// Both checks run before anything is sent, and the announcement is skipped only when
			// neither its data nor its permissions changed.
			boolean needUpdateData = helper.isAnnouncementUpdated(announcementData);
			boolean needUpdatePermissions = helper.announcementPermissionsUpdated(announcementData);
			if( !needUpdateData && !needUpdatePermissions)
			{
				return;
			}
	    	// store data for that announce
	        helper.generateAndSend( announcementData);

	        if( helper.isSecurityEnabled())
	        {
	        	// Permissions are stored only when security is enabled. The updated date is stored
	        	// after the send on either path.
	        	helper.storeAnnouncementPermission( announcementData);
	        }
	        
	        helper.storeAnnouncementUpdatedDate( announcementData);
		}
		catch( Exception e)
		{
			// Errors are logged and not rethrown, so the per-item catch in processPlaceContents
			// never sees them.
			logger.info("Problem while processing batch announcement item. Item will be ignored",e);
		}
	}
	
	private void updateAnnouncementPermissions(String placeContentsURL, JivePageWrapper pageWrapper)
	{
        // Returns early when security is off, when the page is empty, or when the URL lacks
        // "startIndex=0", so only the first page triggers a permission check.
        if( !helper.isSecurityEnabled())
        {
        	return;
        }
        
        if( pageWrapper.list == null || pageWrapper.list.isEmpty())
        {
        	return;
        }
        
        // permissions are only checked on the first page
        if( !placeContentsURL.contains("startIndex=0"))
        {
        	return;
        }
        
        // check if update place permissions
        Map<String,Object> parentPlace = (Map<String, Object>) pageWrapper.list.get(0).get("parentPlace"); // parent place of the first item
        // This runs outside the try. If the first item has no parentPlace, the exception reaches
        // processPlaceContents, which logs it and abandons the whole page.
        String parentPlaceRestURL = (String) parentPlace.get("uri");
        String parentType = (String)parentPlace.get("type");
        try
        {
        	if("group".equals( parentType))
        	{
        		// Only the first item's parent is checked. A group parent is fetched again in full
        		// before the permission comparison.
        		parentPlace = clientHelper.getObject(parentPlaceRestURL,null, false);
        	}
        	// The return value is not used here.
        	helper.hasNewPermissions( parentPlace, parentPlaceRestURL);
        }catch(Exception e)
        {
        	logger.warn("Problem updating announcement permissions", e);
        }
	}
	
	/*
	 * Sends the personal blog as a document and sets up its crawl or re-crawl
	 */
    private void processPersonalBlog( String personalBlogURL, String indexAction)
    {
		try
		{
			// Both actions send the blog document first. A crawl then sets up blog tasks from the
			// fetched data, while a re-crawl needs only the URL.
			Map<String, Object> personalBlogData = clientHelper.getObject(personalBlogURL,indexAction);
			if( personalBlogData == null)
			{
				return;
			}
			
			// store data for personal blog
			this.helper.generateAndSend( personalBlogData);

			switch (indexAction)
			{
			case "crawl_personal_blog":
				this.helper.setupPersonalBlogCrawl( personalBlogURL, personalBlogData);
				break;
			case "re_crawl_personal_blog":
				this.helper.setupPersonalBlogRecrawl( personalBlogURL);
				break;
			default:
				logger.warn("Invalid type: [{}]",indexAction);
				break;
			}
			
		} catch (Throwable t) {
			logger.error("Error while getting place data: " + t.getMessage(), t);
		}
		
    }
	
	public int getIdleCycles()
	{
		// Every call also writes the current count to the log at info level.
		logger.info("idle cycles: [{}]",idleCyclesCounter.get());
		return this.idleCyclesCounter.get();
	}
	
}
