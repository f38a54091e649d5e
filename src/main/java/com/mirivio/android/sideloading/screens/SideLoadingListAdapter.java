/*
 * Backs the side-loading page's list of import search results. Items not yet loaded sit in a block
 * at the top and loaded ones sit below it, while a shared set tracks which unloaded items are
 * selected for import. add places each result and preselects the unloaded ones, and onItemImported
 * moves finished items below the block. Row clicks and checkbox changes edit the selection set,
 * which selectAllItems also changes and getItemsSelectedForImport prunes and returns.
 * numImportableItems is also the index where the loaded block begins, so add and onItemImported
 * must keep it in step with the list.
 */
package com.mirivio.android.sideloading.screens;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirivio.android.Application;
import com.mirivio.android.content.ListItem;
import com.mirivio.android.factories.UIFactory;
import com.mirivio.android.providers.Cache;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.screens.BaseListAdapter;
import com.mirivio.android.sideloading.ImportSearchResult;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.images.ImageConfig;
import com.mirivio.android.util.images.ImageType;
import com.mirivio.android.views.ViewTagObject;

import java.util.HashSet;
import java.util.Set;

/**
 * The adapter is its own row click listener and checkbox listener, so one instance handles the
 * events of every row.
 */
public class SideLoadingListAdapter extends BaseListAdapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	private Bitmap placeHolderImage;
	/**
	 * Selected unloaded items. Membership follows ImportSearchResult's equals and hashCode.
	 */
	private HashSet<ImportSearchResult> itemsToImport = new HashSet<ImportSearchResult>();
	private SideLoadingPage activity;
	/**
	 * Count of the unloaded items at the top of the list, and so the index of the first loaded
	 * item.
	 */
	private int numImportableItems = 0;

	
	public SideLoadingListAdapter(final SideLoadingPage activity)
	{
		super(activity);
		this.activity = activity;
		this.placeHolderImage = Cache.getDefaultTabImage(Application.getContext());
	}

	@Override
	public void add(ListItem object)
	{
		// Items that are not ImportSearchResult are dropped without being added.
		if(object instanceof ImportSearchResult)
		{
			ImportSearchResult importSearchResult = (ImportSearchResult) object;
			if(importSearchResult.isLoaded())
			{
				super.add(importSearchResult);
			}
			else
			{
				// Inserting at the counter keeps unloaded items in arrival order ahead of every
				// loaded item. Each one also starts out selected. For example, with two unloaded
				// items present, a third goes to index 2.
				super.add(numImportableItems, importSearchResult);
				itemsToImport.add(importSearchResult);
				numImportableItems++;
			}
		}
	}
	
	public void onItemImported(ImportSearchResult... item)
	{
		for(ImportSearchResult epub : item)
		{
			if(epub.isLoaded())
			{
				itemsToImport.remove(epub);
				numImportableItems--;
				removeItem(epub);
				// The base add(int, ...) is called here, not the override, so the item is not
				// counted or selected again. With three unloaded items, importing one drops the
				// count to 2, so it is reinserted at index 2, which is the top of the loaded
				// block.
				add(numImportableItems, epub);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImportSearchResult epub = null;
		ListItem item = getItem(position);
		// Rows whose item is not an ImportSearchResult get convertView back unchanged.
		if(item instanceof ImportSearchResult)
		{
			epub = (ImportSearchResult) item;
			convertView = reuseIfPossible(convertView, R.id.side_loading_content_view, R.layout.side_loading_list_item, parent);
			// A row is rebound every time, so its selection and loaded state stay current even when it
			// already shows this content.
			populateListView(convertView, epub);
		}
		return convertView;
	}
	
	private void populateListView(View view, ImportSearchResult epub)
	{
		// Child view lookups are cached in the tag's holder so that a recycled row looks them up
		// only once.
		ViewTagObject vTag = (ViewTagObject)view.getTag();
		if(null == vTag)
		{
			vTag = new ViewTagObject();
			view.setTag(vTag);
		}
		
		ViewTagObject.SideLoadViewHolder viewHolder = vTag.sideLoadViewHolder;
		if (viewHolder == null)
		{
			viewHolder = new ViewTagObject.SideLoadViewHolder();
			vTag.sideLoadViewHolder = viewHolder;
			viewHolder.title = (TextView) view.findViewById(R.id.side_loading_content_title);
			viewHolder.author = (TextView) view.findViewById(R.id.side_loading_content_author);
			viewHolder.contentLayout = (RelativeLayout) view.findViewById(R.id.side_loading_content_layout);
			viewHolder.contentCover = (ImageView) view.findViewById(R.id.side_loading_content_icon);
			viewHolder.contentImportCheckbox = (CheckBox) view.findViewById(R.id.side_loading_import_checkbox);
			viewHolder.divider = (ImageView) view.findViewById(R.id.side_loading_divider);
		}
		
		vTag.contentId = epub.getContentId();
		
		viewHolder.title.setText(epub.getTitle());
		viewHolder.author.setText(epub.getAuthor());
		viewHolder.contentImportCheckbox.setEnabled(!epub.isLoaded());
		// Loaded rows fade to half opacity, and fillAfter keeps that alpha after the animation
		// ends.
		AlphaAnimation anim = new AlphaAnimation(1.0f, epub.isLoaded() ? 0.5f : 1.0f);
		anim.setFillAfter(true);
		view.startAnimation(anim);
		viewHolder.contentImportCheckbox.setOnCheckedChangeListener(this);
		viewHolder.contentImportCheckbox.setOnCheckedChangeListener(this);
		// The item is attached before setChecked so that any change callback it fires reads this
		// row's item and not the one the recycled row showed before.
		viewHolder.contentImportCheckbox.setTag(epub);
		// Loaded items show as checked but disabled, because they are never kept in the selection
		// set.
		viewHolder.contentImportCheckbox.setChecked(itemsToImport.contains(epub) || epub.isLoaded() ? true : false);
		setImage(viewHolder.contentCover, epub);
		
		view.setOnClickListener(this);
		tweakForDevice(view, viewHolder);
	}
	
	private void tweakForDevice(View view, ViewTagObject.SideLoadViewHolder viewHolder)
	{
		viewHolder.contentCover.getLayoutParams().width = UIFactory.getDimensionValue(R.dimen.side_loading_list_image_width);;
		viewHolder.contentCover.getLayoutParams().height = UIFactory.getDimensionValue(R.dimen.side_loading_list_image_height);
		view.getLayoutParams().height = UIFactory.getDimensionValue(R.dimen.side_loading_list_content_view_height);
		
		// Centres the cover above the shadow strip. E.g. row 100, shadow 20 and cover 60 give 10, and
		// a cover top margin of 4 leaves 6.
		int topPadding = (UIFactory.getDimensionValue(R.dimen.side_loading_list_content_view_height) - UIFactory.getDimensionValue(R.dimen.side_loading_list_shadow_height)
				- UIFactory.getDimensionValue(R.dimen.side_loading_list_image_height)) / 2;
		// The cover's own top margin already adds space, so it is taken off the padding.
		topPadding -= ((ViewGroup.MarginLayoutParams)viewHolder.contentCover.getLayoutParams()).topMargin;
		
		int rightPadding = UIFactory.getDimensionValue(R.dimen.side_loading_item_right_margin);
		
		viewHolder.contentLayout.setPadding(0, topPadding, rightPadding, 0);
	}

	private void setImage(ImageView view, ImportSearchResult epub)
	{
		String imageId = epub.getImageId();
		// A missing image id, or an image the provider cannot return, both fall back to the
		// placeholder. The view's tag records which image is shown.
		if(imageId == null)
		{
			view.setImageBitmap(placeHolderImage);
			view.setTag("placeholderImageID");
		}
		else
		{
			Bitmap coverImage = SaxLiveContentProvider.getInstance().getTempImage(new ImageConfig(imageId, ImageType.TabOrTOC),true);  
			if(coverImage == null)
			{
				view.setImageBitmap(placeHolderImage);
				view.setTag("placeholderImageID");
			}
			else
			{
				view.setImageBitmap(coverImage);
				view.setTag(imageId);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		ViewTagObject vTag = (ViewTagObject) v.getTag();
		ViewTagObject.SideLoadViewHolder viewHolder = vTag.sideLoadViewHolder;
		Object tag = viewHolder.contentImportCheckbox.getTag();
		// Tapping a loaded row opens the already-exists dialog instead of changing its disabled
		// checkbox.
		if    (    tag != null
	   		    && tag instanceof ImportSearchResult
			    && ((ImportSearchResult)tag).isLoaded()
			  )
		{
			activity.showItemAlreadyExistsDialog();
		}
		else
		{
			// performClick toggles the checkbox, which sends the change through onCheckedChanged.
			viewHolder.contentImportCheckbox.performClick();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		Object tag = buttonView.getTag();
		if(tag != null && tag instanceof ImportSearchResult)
		{
			ImportSearchResult epub = (ImportSearchResult) tag;
			// Loaded items are never added to the selection, even if their box reports checked.
			if(!epub.isLoaded())
			{
				if(isChecked)
				{
					itemsToImport.add(epub);
				}
				else
				{
					itemsToImport.remove(epub);
				}
			}
		}
		
		Boolean selectAll = activity.getSelectAll();
		if(selectAll != null && buttonView.isEnabled())
		{
			if(isChecked)
			{
				selectAll = getNumImportableItems() ==  getItemsSelectedForImport().length;
			}
			else
			{
				selectAll = false;
			}
		}
		
		// The import button is refreshed after every change, including ones fired by setChecked
		// while a row is bound.
		activity.refreshImportButton();
	}
	
	public void selectAllItems(boolean isChecked)
	{
		// This only edits the selection set. Rows show the change when they are next bound.
		for(ListItem item : listModel)
		{
			if(item instanceof ImportSearchResult)
			{
				ImportSearchResult importItem = (ImportSearchResult)item;
				if(!importItem.isLoaded())
				{
					if(isChecked)
					{
						itemsToImport.add(importItem);
					}
					else
					{
						itemsToImport.remove(importItem);
					}
				}
			}
		}
	}
	
	public ImportSearchResult[] getItemsSelectedForImport()
	{
		// Loaded items are collected first and then removed in one step, since removing while
		// iterating the set would throw ConcurrentModificationException.
		Set<ImportSearchResult> itemsToRemove = new HashSet<ImportSearchResult>();
		for(ImportSearchResult result : itemsToImport)
		{
			if(result.isLoaded())
			{
				itemsToRemove.add(result);
			}
		}
		itemsToImport.removeAll(itemsToRemove);
		// The set itself is pruned as a side effect. The returned array is a fresh snapshot in
		// HashSet order, empty if nothing is selected.
		return itemsToImport.toArray(new ImportSearchResult[itemsToImport.size()]);
	}

	public int getNumImportableItems()
	{
		return numImportableItems;
	}
}
