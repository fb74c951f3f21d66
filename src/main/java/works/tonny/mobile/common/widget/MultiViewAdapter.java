/*
 * Binds a list of maps to list rows, using a mapping from data keys to child view ids. The
 * constructor splits that mapping into the parallel arrays mFrom and mTo. getView and
 * getDropDownView both go through createViewFromResource, which makes or reuses the row, wires
 * per-child click callbacks and records the row's position. It then calls bindView to fill each
 * mapped child as a checkable, text or image. Checkables are recorded per position in holders,
 * which getChecked and setEditMode read, and the filter replaces mData with matching rows from a
 * snapshot taken on its first run.
 */
package works.tonny.mobile.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import org.apache.commons.lang3.StringUtils;

import works.tonny.mobile.common.ActivityHelper;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.http.ImageDownLoader;
import works.tonny.mobile.common.utils.Cache;
import works.tonny.mobile.common.utils.IDLinkedHashMap;

public class MultiViewAdapter extends BaseAdapter implements Filterable {
    /**
     * Each newly built row view is stored under the position it was first made for; a reused
     * convertView is not recorded again.
     */
    private Map<Integer, View> views = new HashMap<>();
    /** The image url each ImageView was last bound to, so a late download skips a reused view. */
    private final Map<ImageView, String> imageUrls = new WeakHashMap<>();


    /**
     * The rows the adapter reads from; publishResults swaps in the filter's result list, so
     * getCount, getItem and bindView then follow the filtered rows.
     */
    private List<IDLinkedHashMap> mData;


	private int mResource;
	private int mDropDownResource;
	private LayoutInflater mInflater;
	private String[] mFrom;
	private int[] mTo;
	/**
	 * Besides data keys, this map may hold "_layout_id", "_view" and "_index", which
	 * createViewFromResource reads; the constructor copies those keys into mFrom and mTo as well.
	 */
	private Map<String, Integer> mapping;
	private SimpleFilter mFilter;
	/**
	 * Copy of mData made the first time the filter runs; every later filter searches this copy,
	 * not the current mData.
	 */
	private ArrayList<Map<String, ?>> mUnfilteredData;
	/**
	 * Maps a child view id to its callback; each id must exist in every inflated row, because the
	 * found child is used without a null check when a row is built.
	 */
	private Map<Integer, OnClickListener> viewClickListener;
	/**
	 * Maps a position to the checkable last bound for it; a checkable appears under at most one
	 * position.
	 */
	private Map<Integer, CheckHolder> holders = new HashMap<>();
	private boolean editMode;
	
	private ViewBinder mViewBinder;
	
	/**
	 * Drop-down and normal rows start with the same resource. The map must not be null, and each
	 * of its values must be non-null, because they are unboxed into mTo.
	 */
	public MultiViewAdapter(Context context, List<IDLinkedHashMap> data, int resource, Map<String, Integer> map) {
		mData  = data;
		mDropDownResource = resource;
		mResource = mDropDownResource;
		mapping = map;
		mFrom = new String[map.size()];
		mTo = new int[map.size()];
		int i = 0;
		// mFrom[i] and mTo[i] stay paired in the map's iteration order; for example {"name" -> 7,
		// "icon" -> 9} iterated in that order yields mFrom ["name", "icon"] and mTo [7, 9].
		for(String key : map.keySet()) {
			mFrom[i] = key;
			mTo[i] = map.get(key);
			i++;
		}
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	public List<IDLinkedHashMap> getData() {
		return this.mData;
	}
	
	/**
	 * Removes an equal entry first so the item moves to the end rather than appearing twice; no
	 * change notification is sent, so the caller refreshes the list.
	 */
	public void addData(IDLinkedHashMap data) {
		if (mData.contains(data)) {
			mData.remove(data);
		}
		mData.add(data);
	}
	
	/**
	 * Same as addData but places the item first.
	 */
	public void insertData(IDLinkedHashMap data) {
		if (mData.contains(data)) {
			mData.remove(data);
		}
		mData.add(0, data);
	}
	
	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so an item's id changes when rows are inserted before it
		// or filtered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, mResource);
	}

	/**
	 * Set as a row's tag when click listeners exist, mapping each clickable child id to that child
	 * so a reused row need not search for it again.
	 */
	public static final class ViewHolder {
		Map<Integer, View> viewMap;

		public ViewHolder() {
			viewMap = new HashMap<>();
		}
	}

	/**
	 * Row views are cached per position in views; a recycled convertView is reused as is and bound
	 * to the position it now shows.
	 */
	private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource)
	{
		try {
			View v;
			ViewHolder holder;
			if (convertView == null) {
				// A "_layout_id" entry overrides the resource argument, so it also wins over the
				// drop-down resource; a "_view" entry in both the mapping and the row uses the
				// row's own view object; otherwise the resource is inflated.
				if (mapping != null) {
					//如果是布局
					if (mapping.containsKey("_layout_id")) {
						v = mInflater.inflate(mapping.get("_layout_id"), parent, false);
					} else if (mapping.containsKey("_view") && mData.get(position).containsKey("_view")) {
						//如果是视图
						v = (View)mData.get(position).get("_view");
					} else {
						v = mInflater.inflate(resource, parent, false);
					}
				} else {
					v = mInflater.inflate(resource, parent, false);
				}
				holder = new ViewHolder();
				if (viewClickListener != null) {
					for(Integer id : viewClickListener.keySet()) {
						View view = v.findViewById(id);
						// The child's tag holds the position the row was created for and is not
						// updated when the row is reused.
						view.setTag(position);
						holder.viewMap.put(id, view);
						v.setTag(holder);
					}
				}
				views.put(position, v);
				convertView = v;
			} else {
				v = convertView;
				// Null when no click listeners were set at creation, since the holder only becomes
				// a tag inside that loop; the listener step below checks for this.
				holder = (ViewHolder)convertView.getTag();
			}
			((Map)getItem(position)).put("_index", position);
			// Each bind first writes the row's current position into its data map under "_index";
			// an "_index" mapping entry also shows that number in a TextView.
			if (mapping.containsKey("_index")) {
				View view = v.findViewById(mapping.get("_index"));
				if (view != null && view instanceof TextView) {
					((TextView)view).setText(String.valueOf(position));
				}
			}
			bindView(position, convertView);
			if (viewClickListener != null && holder != null) {
				// Callbacks are reattached on every bind so they report the position now shown: a
				// child made for position 0 and reused for position 7 calls its listener with
				// mData.get(7) and 7.
				for (Integer id : holder.viewMap.keySet()) {
					View view = holder.viewMap.get(id);
					view.setOnClickListener(null);
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							viewClickListener.get(id).onClick(view, mData.get(position), position);
						}
					});
				}
			}
		} catch (Exception ex) {
			// The error is logged and a reused view is still returned, possibly only partly bound.
			Log.error(ex);
			// A new row that failed before its view was made has nothing to show.
			if (convertView == null) throw new IllegalStateException(ex);
		}
		return convertView;
	}

	public void setDropDownViewResource(int resource) {
		mDropDownResource = resource;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, mDropDownResource);
	}

	/**
	 * For each mFrom/mTo pair, finds the child in the row and binds the row's value to it; a
	 * missing child is skipped and a null value becomes the text "". An optional binder gets first
	 * chance, then default handling tries checkables, TextViews and ImageViews in that order.
	 */
	private void bindView(int position, View view) {
		final Map dataSet = mData.get(position);
		if (dataSet == null) {
			return;
		}
		final ViewBinder binder = mViewBinder;
		final String[] from = mFrom;
		final int[] to = mTo;
		final int count = mTo.length;
		for (int i = 0; i < count; i++) {
			final View v = view.findViewById(to[i]);
			if (v != null) {
				final Object data = dataSet.get(from[i]);
				String text = data == null ? "" : data.toString();
				if (text == null) {
					text = "";
				}
				// A row key of the form "<id>.visible" sets the child's visibility before binding:
				// for child id 42, the key "42.visible" holding View.GONE hides it. The value must
				// be an Integer.
				String k = to[i] + ".visible";
				if (dataSet.containsKey(k)) {
					v.setVisibility((Integer)dataSet.get(k));
				}
				boolean bound = false;
				if (binder != null) {
					// Returning true from the binder skips all default handling for this child.
					bound = binder.setViewValue(v, data, text);
				}
				if (!bound) {
					if (v instanceof Checkable) {
						final Checkable checkable = (Checkable) v;
						// The checkable is recorded for the position it now shows, in place of the
						// one it showed before; a CheckBox then stores its state into this row
						// under "check".
						holders.values().removeIf(h -> h.selected == checkable);
						holders.put(position, new CheckHolder(checkable));
						if (checkable instanceof CheckBox) {
							v.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View view) {
									dataSet.put("check", checkable.isChecked());
								}
							});
						}
						// In edit mode newly bound checkables are shown; outside it their
						// visibility is left as it is, and setEditMode covers those already
						// recorded.
						if (editMode) {
							v.setVisibility(View.VISIBLE);
						}
		                // A stored "check" value, written when the user taps a CheckBox, takes
		                // precedence over the row's own Boolean, so the user's choice survives
		                // rebinding; a non-Boolean value falls back to text, and a non-text
		                // checkable given one throws.
		                if (data == null) {
		                	checkable.setChecked(false);
		                } else if (data instanceof Boolean && dataSet.containsKey("check")) {
		                	checkable.setChecked((Boolean)dataSet.get("check"));
		                } else if (data instanceof Boolean) {
		                	checkable.setChecked((Boolean)data);
		                } else if (v instanceof TextView) {
		                    // Note: keep the instanceof TextView check at the bottom of these
		                    // ifs since a lot of views are TextViews (e.g. CheckBoxes).
		                    setViewText((TextView) v, text);
		                } else {
		                    throw new IllegalStateException(v.getClass().getName() +
		                            " should be bound to a Boolean, not a " +
		                            (data == null ? "<unknown type>" : data.getClass()));
		                }
					} else if (v instanceof TextView) {
                        setViewText((TextView) v, text);
	                } else if (v instanceof ImageView) {
	                	// An Integer is set as a resource id here and, not being a Drawable, also
	                	// reaches the string form below, whose all-digit text sets the same
	                	// resource again.
	                	if (data instanceof Integer) {
	                		setViewImage((ImageView) v, (Integer) data);
	                	}
	                	if (data instanceof Drawable) {
	                		setViewImage((ImageView) v, (Drawable)data);	
	                	} else {
	                		setViewImage((ImageView) v, position, from[i], text);
	                	}
	                }
                }
            }
		}
	}
	
	public ViewBinder getViewBinder() {
		return mViewBinder;
	}
	
	public void setViewBinder(ViewBinder binder) {
		mViewBinder = binder;
	}

	public void setViewImage(ImageView v, int value) {
		v.setImageResource(value);
	}
	
	public void setViewImage(ImageView v, Drawable drawable) {
		v.setImageDrawable(drawable);
	}

	/**
	 * Picks the image source from the text: all digits is a resource id, a leading slash is a
	 * local path handed to ActivityHelper.setImage, and an http or https URL, matched
	 * case-insensitively, comes from the cache or is downloaded; anything else leaves the image
	 * unchanged. Backslashes become slashes first, so "\sdcard\a.png" takes the local-path branch
	 * as "/sdcard/a.png".
	 */
	public void setViewImage(final ImageView view, int position, String from, String value) {
		String url = StringUtils.replace(value, "\\", "/");
		// The url is recorded before the empty check, so an empty value also makes any download
		// still pending for this view be ignored.
		imageUrls.put(view, url);
		Log.info("图片：" + url);
		if (StringUtils.isEmpty(url)) {
			return;
		}
		// Digits beyond int range make parseInt throw NumberFormatException.
		if (url.matches("\\d+")) {
			view.setImageResource(Integer.parseInt(url));
		} else if (url.startsWith("/")) {
			ActivityHelper.setImage(view, url);
		} else if (url.toLowerCase().matches("http[s]?://.+")) {
			Drawable drawable = Cache.getExtInstance().getDrawable(url);
			if (drawable != null) {
				view.setImageDrawable(drawable);
			} else {
				ImageDownLoader.downloadImage(url, new ImageDownLoader.onImageLoaderListener() {
					
					@Override
					public void onImageLoaded(Bitmap bitmap, String url) {
						// Applies the bitmap only if the view is still bound to this url, since a
						// reused row may have moved on to another image.
						if (url.equals(imageUrls.get(view))) view.setImageBitmap(bitmap);
					}
				});
			}
		}

			
	}

	public void setViewText(TextView v, String text) {
		v.setText(StringUtils.defaultString(text, ""));
	}
	
	@Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new SimpleFilter();
        }
        return mFilter;
    }
	
	/**
	 * Matches rows by word prefix against every mapped field and publishes the result as the new
	 * mData.
	 */
	private class SimpleFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            if (mUnfilteredData == null) {
                mUnfilteredData = new ArrayList<>(mData);
            }

            // An empty or null constraint returns the whole snapshot, undoing earlier filtering.
            if (constraint == null || constraint.length() == 0) {
                final ArrayList<Map<String, ?>> list = mUnfilteredData;
                filterResults.values = list;
                filterResults.count = list.size();
            } else {
                // Lowercased once so each word compares case-insensitively: "Jo" matches a row
                // whose name is "Mary Jones" through the word "Jones".
                String prefixString = constraint.toString().toLowerCase();

        		final ArrayList<Map<String, ?>> unfilteredValues = mUnfilteredData;
        		int count = unfilteredValues.size();

        		ArrayList<Map<String, ?>> newValues = new ArrayList<>(count);

        		for (int i = 0; i < count; i++) {
        		    Map<String, ?> h = unfilteredValues.get(i);
        		    if (h != null) {

        		        int len = mTo.length;

        		        // A row matches, once, when any word of any mapped field starts with the
        		        // constraint, case-insensitively; a missing value reads as empty.
        		        fields:
        		        for (int j = 0; j < len; j++) {
        		            String str = Objects.toString(h.get(mFrom[j]), "");

        		            // Splitting on single spaces can give empty words, which never match a
        		            // non-empty prefix.
        		            String[] words = str.split(" ");
        		            int wordCount = words.length;

        		            for (int k = 0; k < wordCount; k++) {
        		                String word = words[k];

        		                if (word.toLowerCase().startsWith(prefixString)) {
        		                    newValues.add(h);
        		                    break fields;
        		                }
        		            }
        		        }
        		    }
        		}

        		filterResults.values = newValues;
        		filterResults.count = newValues.size();
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
            mData = (List<IDLinkedHashMap>) results.values;
            // mData has just become the result list; after an empty constraint that is the
            // snapshot itself, so later addData or insertData calls also change what future
            // filters search. An empty result invalidates the list rather than notifying a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

    }
	
	/**
	 * Return true when the view has been fully set, which skips the adapter's own binding for it.
	 */
	public interface ViewBinder {
		
		boolean setViewValue(View view, Object data, String textRepresentation);
	}

	public interface OnClickListener {
		/**
		 * Receives the clicked child, the row's data and its current position.
		 */
		void onClick(View view, IDLinkedHashMap data, int rowIndex);
	}

	public void setViewClickListener(Map<Integer, OnClickListener> listeners) {
		this.viewClickListener = listeners;
	}
	
	static class CheckHolder {
		Checkable selected;
		
		CheckHolder(Checkable selected) {
			this.selected = selected;
		}
	}

	/**
	 * Replaces only the special-key lookups; mFrom and mTo keep the fields from the constructor,
	 * so this does not change which children are bound.
	 */
	public void setMapping(Map<String, Integer> mapping) {
		this.mapping = mapping;
	}
	
	/**
	 * Returns positions whose recorded checkable is checked; none until a checkable row has been
	 * bound.
	 */
	public List<Integer> getChecked() {
		List<Integer> c = new ArrayList<Integer>(); 
		// Positions come out in the HashMap's order, not sorted.
		for (Integer i : holders.keySet()) {
			if (holders.get(i).selected.isChecked()) {
				c.add(i);
			}
		}
		return c;
	}

	public boolean isEditMode() {
		return editMode;
	}

	/**
	 * Shows every recorded checkable in edit mode, and makes them INVISIBLE, keeping their space,
	 * when edit mode ends.
	 */
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		for(Integer i: holders.keySet()) {
			View v = (View)holders.get(i).selected;
			if (editMode) {
				v.setVisibility(View.VISIBLE);
			} else {
				v.setVisibility(View.INVISIBLE);	
			}
		}
	}

}
