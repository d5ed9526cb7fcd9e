/*
 * Scheduled job that reads an RSS feed and stores its first entries, at most 20, in
 * DeveloperNewsCache. Each run parses the feed through RssInfoRead and copies the guid, title,
 * formatted publish date and link of each SyndEntry into a DeveloperModel. It then hands the whole
 * list to addModel, which clears the cache before inserting. If parsing returns null, the cache is
 * left as it was.
 */
package com.evvalio.bpms.commons.portal.console.dashboard.job;

import com.evvalio.bpms.commons.portal.console.dashboard.cache.DeveloperNewsCache;
import com.evvalio.bpms.commons.portal.console.dashboard.model.DeveloperModel;
import com.evvalio.bpms.schedule.IJob;
import com.rometools.rome.feed.synd.SyndCategory;
import com.rometools.rome.feed.synd.SyndEntry;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jodd.util.StringUtil;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DeveloperNewsJob implements IJob {
    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        URL url = null;
        try {
            url = new URL("https://blog.platform.example/rss/");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        List<?> entries = null;
        entries = RssInfoRead.parseXml(url);
        if (entries != null) {
            // Caps the batch at 20: a feed of 35 entries gives end = 20, and a feed of 7 entries
            // gives end = 7.
            int end = 20;
            if (entries.size() < 20) {
                end = entries.size();
            }
            List<DeveloperModel> datas = new ArrayList<DeveloperModel>();
            for (int i = 0; i < end; i++) {
                DeveloperModel model = new DeveloperModel();
                // The cast requires the parsed list to hold SyndEntry objects.
                SyndEntry entry = (SyndEntry) entries.get(i);
                String link = entry.getLink();
                String title = entry.getTitle();
                Date publishedDate = entry.getPublishedDate();
                String guid = entry.getUri();
                String author = entry.getAuthor();
                // With no author, the loop leaves author set to the name of the last category, so
                // categories [a, b] give b.
                if(StringUtil.isEmpty(author)){
                    List<SyndCategory> categoryList = entry.getCategories();
                    if(categoryList != null){
                        for(int m =0;m<categoryList.size();m++){
                            SyndCategory category = categoryList.get(m);
                            author = category.getName();
                        }
                    }
                }
                // Dates are formatted in the JVM default time zone, and a missing date becomes an
                // empty string rather than null.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String publishedDateStr = "";
                if (publishedDate != null) {
                    publishedDateStr = formatter.format(publishedDate);
                }
                model.setGuid(guid);
                model.setTitle(title);
                model.setPubDate(publishedDateStr);
                model.setLink(link);
                datas.add(model);
            }
            DeveloperNewsCache.getCache();
            // Because addModel clears the cache first, entries from earlier runs that are not in
            // this batch are removed.
            DeveloperNewsCache.addModel(datas);
        }
    }
}
