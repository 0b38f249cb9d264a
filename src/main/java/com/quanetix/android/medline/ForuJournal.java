/*
 * Builds a feed entry from JSON and, when the parent category has Medline enabled, a get-feed
 * request URL from the category's base URL, customer key, creator id and the feed id.
 */
package com.quanetix.android.medline;

import android.content.Context;
import android.os.Handler;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONObject;

public class ForuJournal extends ForuFeed {


		private MedlineCategory mCat; // parent medline category with medline cgi information loaded in
		private String url = null; // api url
		
		public ForuJournal(Context context, MedlineCategory mCat, JSONObject fj) {
			super();
			// init must run first because the URL's fid comes from the parsed id; a missing id
			// gives fid=-1.
			init(fj);
			this.mCat = mCat;
			PropsLoader props = PropsLoader.getProperties(context);
			String ck = props.getCustomerKey();
			String cid = PropsLoader.getCreatorId(context);
			// When Medline is disabled url stays null, and getFeedUrl returns null.
			if (this.mCat.getMedlineEnabled()) {
				this.url = this.mCat.getBaseUrl() + "foru?"
					+"ck=" + ck
					+"&ln=en&pl=an"
					+"&cid=" + cid
					+"&fid=" + getInt(FIELD_ID)
					+"&subcmd=get-feed"
					;
			}
		}

		public String getFeedUrl(Context context) {
			return this.url;
		}
		
		public void getCitationsFromWeb(Handler handler) {
			
		}
		
}
