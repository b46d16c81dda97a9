/*
 * Lists lobby posts, each a map with "thumb", "name", "created", "app", "title" and "content"
 * keys, in the section_lobi_user_list layout. Unlike the other adapters here, the list belongs to
 * the instance and getItem returns the row map itself. refresh swaps in a new list and asks the
 * view to redraw, and getView chooses how the title is rendered from the row's "app" value.
 */
package com.wellaria.agendaku.tools.list;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellaria.agendaku.R;
import com.wellaria.agendaku.tools.GeneralTools;
import com.wellaria.agendaku.tools.Logger;
import com.wellaria.agendaku.tools.image.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class LobiListAdapter extends BaseAdapter {
	
	Context ctx;
	LayoutInflater inflater;
	ImageLoader imageLoader;
	ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>() ; 
	
	public LobiListAdapter(Context context,
			ArrayList<HashMap<String, String>> data ) {
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imageLoader = new ImageLoader(context);
		this.data = data;
		this.ctx = context;
		Logger.d("HELL NO",String.valueOf(data.size()));
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public HashMap<String, String> getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View vi = convertView;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.section_lobi_user_list, null);
		}
		
		ImageView avatar = (ImageView) vi.findViewById(R.id.section_lobi_image_user);
		TextView username = (TextView) vi.findViewById(R.id.section_lobi_text_name);
		TextView title = (TextView) vi.findViewById(R.id.section_lobi_text_title);
		TextView create = (TextView) vi.findViewById(R.id.section_lobi_text_created);

		imageLoader.DisplayImage(GeneralTools.pathImageAva + data.get(position).get("thumb"), avatar);
		username.setText(data.get(position).get("name"));
		create.setText(data.get(position).get("created"));
		
		// Every row needs an "app" value, since equals is called on it. Profile posts show the
		// title as HTML, with plain web addresses turned into links in the hyperlink colour.
		if(data.get(position).get("app").equals("profile")) {
			title.setAutoLinkMask(Linkify.WEB_URLS);
			title.setLinkTextColor(ctx.getResources().getColor(R.color.hyperlink_text_color));
			title.setText(Html.fromHtml(data.get(position).get("title")));
		} else {
			String titleNimal = data.get(position).get("title");
			// Clearing the auto-link mask undoes what a recycled profile row set. The title, with
			// its "{url}" marker removed, becomes the text of one green link whose target is the
			// row's "content"; for the title "See {url}" the link text is "See ".
			title.setAutoLinkMask(0);
			title.setText(Html.fromHtml("<font color = #587100>" +"<a href = \"" + data.get(position).get("content") + "\">" + titleNimal.replace("{url}", "") + "</a></font>"));
			// LinkMovementMethod makes that anchor respond to taps.
			title.setMovementMethod(LinkMovementMethod.getInstance());
			title.requestFocus();
		}

		return vi;
	}	
	
	public void refresh(ArrayList<HashMap<String, String>> datas) {
		this.data = datas;
		notifyDataSetChanged();
	}

}
