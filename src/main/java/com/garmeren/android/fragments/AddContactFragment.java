/*
 * Lists the device's contacts with their phones and emails, lets the user tick several, and sends
 * the ticked ones as one command string. onCreateView builds the RecyclerView, its adapter and
 * sticky first-letter headers. onViewCreated then starts a CursorLoader whose rows are merged per
 * contact id into ContactItem objects, sorted by spelling and placed in the adapter's items list.
 * The index bar, the headers and the selection all read that same list. Selection state lives on
 * each ContactItem, so recycled rows redraw it in bindData. The Next menu action joins the
 * selected items' strings after ":!" and sends them through EventProxy, and finishes the activity
 * when the callback's ret is 1.
 */
package com.garmeren.android.fragments;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SpellUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.IndexSliderBar;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddContactFragment extends Fragment {
    /**
     * Set by newInstance and shown as the action bar title in onCreate.
     */
    private String title;
    /**
     * onLoadFinished reads these columns by index: 0 id, 1 MIME type, 2 data, 3 contact id.
     * Phone.NUMBER is the shared first data column, so index 2 also gives the display name on name
     * rows and the address on email rows.
     */
    private String[] PROJECTION = new String[]{
            ContactsContract.Data._ID,
            ContactsContract.Data.MIMETYPE,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID};
    /**
     * Keeps only structured-name, phone and email rows; the query drops every other data kind.
     */
    private String SELECT = "(" + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' OR "
            + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' OR "
            + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "')";
    private IndexSliderBar indexBar;
    private SearchView searchView;
    private RecyclerView listView;
    private ContactAdapter listAdapter;
    private StickyRecyclerHeadersDecoration headersDecor;

    public AddContactFragment() {
    }

    public static AddContactFragment newInstance(String title) {
        AddContactFragment fragment = new AddContactFragment();
        fragment.title = title;
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment;
        // the host must be a DefaultActivity, or the title cast that follows throws.
        this.setHasOptionsMenu(true);
        ((DefaultActivity) getActivity()).setActionBarTitle(title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_add_contact, container, false);
        searchView = (SearchView) contentView.findViewById(R.id.search_box);
        // Both handlers return false and change nothing, so typing in the search box does not
        // filter the list.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });
        listView = (RecyclerView) contentView.findViewById(R.id.list_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManager);
        listAdapter = new ContactAdapter();
        listView.setAdapter(listAdapter);

        indexBar = (IndexSliderBar) contentView.findViewById(R.id.index_view);
        // On touch, scans from the top for the first contact whose upper-cased spelling starts
        // with the letter. The list is sorted by spelling, so this is the start of that letter's
        // group: e.g. with spellings #, anna and mike, touching M scrolls to index 2. Releasing
        // the bar, or a letter with no match, leaves the scroll position unchanged.
        indexBar.setOnTouchLetterChangeListenner(new IndexSliderBar.OnTouchLetterChangeListenner() {
            @Override
            public void onTouchLetterChange(boolean isTouched, String s) {
                if (isTouched) {
                    for (int i = 0; i < listAdapter.getItemCount(); i++) {
                        if (listAdapter.items.get(i) instanceof ContactItem) {
                            ContactItem item = listAdapter.items.get(i);
                            if (item.spell.toUpperCase().startsWith(s)) {
                                listView.scrollToPosition(i);
                                return;
                            }
                        }
                    }
                }
            }
        });

        // Headers are grouped by getHeaderId, the first upper-cased letter of each spelling.
        headersDecor = new StickyRecyclerHeadersDecoration(listAdapter);
        listView.addItemDecoration(headersDecor);

        // The decoration caches header views, so they are cleared when the whole data set changes;
        // only onChanged is overridden, so range notifications would keep stale headers.
        listAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headersDecor.invalidateHeaders();
            }
        });
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Started only after onCreateView, because onLoadFinished writes into listAdapter.
        loadContacts();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_next, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        // The home button behaves like back.
        if (menuItemId == android.R.id.home) {
            getActivity().onBackPressed();
        } else if (menuItemId == R.id.action_next) {
            // getSelected returns the ticked items in list order; nothing is sent if none are
            // ticked.
            List<ContactItem> items = listAdapter.getSelected();
            if (items != null && items.size() > 0) {
                // A non-cancelable progress dialog blocks the screen until the command callback
                // runs.
                final ProgressDialog progressDialog = new ProgressDialog(getContext());
                progressDialog.setCancelable(false);
                progressDialog.show();
                // Each item's toString ends with |, e.g. Ann with phone 123 and Bob with email e1
                // give :!Ann123|Bob,e1|.
                String command = ":!";
                for (ContactItem it : items) {
                    command += it.toString();
                }
                EventProxy.getInstance().command(Event.EVENT_CHAT, command, null, null, true, new CommandCallback() {
                    @Override
                    public void callback() {
                        // The dialog closes on any result, but the activity finishes only when ret
                        // is 1, and the finish is posted to the UI thread.
                        progressDialog.dismiss();
                        if (ret == 1) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        getActivity().finish();
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }
        return super.onOptionsItemSelected(item);
    }


    private void loadContacts() {
        // Loader id 0; initLoader reuses an existing loader with that id, for example after a
        // configuration change, instead of querying again. Rows arrive ordered by MIME type, and
        // merging by contact id means only the order among one contact's name rows matters.
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
                return new CursorLoader(
                        getContext(),
                        ContactsContract.Data.CONTENT_URI,
                        PROJECTION,
                        SELECT,
                        null,
                        ContactsContract.Data.MIMETYPE
                );
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                // On an empty cursor, moveToFirst leaves it after the last row, so the loop is
                // skipped and the list below is emptied.
                cursor.moveToFirst();
                Map<Integer, ContactItem> contacts = new HashMap<>();
                while (!cursor.isAfterLast()) {
                    Integer id = cursor.getInt(0);
                    String mime = cursor.getString(1);
                    String info = cursor.getString(2);
                    Integer rel = cursor.getInt(3);
                    // Keyed by the contact id from column 3, not the row id, so several data rows
                    // join one contact.
                    ContactItem item = contacts.get(rel);
                    // The first row seen for a CONTACT_ID creates that contact's item. A contact
                    // with no name row keeps the spelling "#".
                    if (item == null) {
                        item = new ContactItem();
                        item.id = rel;
                        item.spell = "#";
                        contacts.put(rel, item);
                    }
                    // A later name row for the same contact overwrites the name and the spelling;
                    // phones and emails are appended, duplicates included.
                    if (mime.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                        item.name = info;
                        item.spell = SpellUtil.getSpells(item.name);
                    } else if (mime.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                        item.phones.add(info);
                    } else if (mime.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                        item.emails.add(info);
                    }
                    cursor.moveToNext();
                }
                // HashMap values have no useful order, so the list is rebuilt and then sorted.
                listAdapter.items.clear();
                listAdapter.items.addAll(contacts.values());
                // Case-insensitive, so bob sorts before Carl, and # sorts ahead of letters because
                // its character code is lower.
                Collections.sort(listAdapter.items, new Comparator<ContactItem>() {
                    @Override
                    public int compare(ContactItem contactItem, ContactItem contactItem2) {
                        // Equal spellings compare as equal.
                        return contactItem.spell.compareToIgnoreCase(contactItem2.spell);
                    }
                });
                // The whole list is replaced, so notifyDataSetChanged fires onChanged and the
                // headers are rebuilt by the observer above.
                listAdapter.notifyDataSetChanged();
            }

            @Override
            public void onLoaderReset(Loader<Cursor> cursorLoader) {

            }
        });
    }

    /**
     * Each holder points at the ContactItem it last bound; a click flips that item's selected flag
     * and redraws the dot, so the choice survives recycling.
     */
    public class ContactHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView infoView;
        private ImageView checkBox;
        private ContactItem item;

        public ContactHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name_view);
            infoView = (TextView) itemView.findViewById(R.id.info_view);
            checkBox = (ImageView) itemView.findViewById(R.id.check_box);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    item.selected = !item.selected;
                    checkBox.setBackgroundResource(item.selected ? R.drawable.oval_accent : R.drawable.oval_black_50);
                }
            });
        }

        public void bindData(ContactItem data) {
            item = data;
            nameView.setText(item.name);
            infoView.setText("");
            if (item.phones.size() > 0) {
                infoView.append(Util.joinString(item.phones, "\n"));
            }
            if (item.emails.size() > 0) {
                if (!TextUtils.isEmpty(infoView.getText())) {
                    infoView.append("\n");
                }
                infoView.append(Util.joinString(item.emails, "\n"));
            }
            // Redraws the dot from the item's flag, since a recycled holder may still show another
            // item's state.
            checkBox.setBackgroundResource(item.selected ? R.drawable.oval_accent : R.drawable.oval_black_50);
        }
    }

    public class ContactAdapter extends RecyclerView.Adapter<ContactHolder> implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {
        List<ContactItem> items = new ArrayList<>();

        @Override
        public ContactHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Inflated against listView for its layout params without attaching; the viewGroup
            // argument is not used.
            return new ContactHolder(LayoutInflater.from(getContext()).inflate(R.layout.contact_item_tile, listView, false));
        }

        @Override
        public void onBindViewHolder(ContactHolder holder, int position) {
            holder.bindData(items.get(position));
        }

        @Override
        public long getHeaderId(int i) {
            // Returns the character code of the first upper-cased letter, e.g. mike gives 77 (M)
            // and every unnamed contact gives 35 (#); equal ids share one sticky header.
            ContactItem item = items.get(i);
            return item.spell.toUpperCase().charAt(0);
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.first_letter_header_view, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewholder, int i) {
            // The header layout's root view must be a TextView for this cast.
            TextView textView = (TextView) viewholder.itemView;
            ContactItem item = items.get(i);
            textView.setText(String.valueOf(item.spell.toUpperCase().charAt(0)));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Builds a new list on each call, in display order.
         */
        public List<ContactItem> getSelected() {
            List<ContactItem> list = new ArrayList<>();
            for (ContactItem item : items) {
                if (item.selected) {
                    list.add(item);
                }
            }
            return list;
        }
    }

    public class ContactItem {
        /**
         * Contact id from the data rows; toString does not include it.
         */
        int id;
        String name;
        /**
         * Sort and index key: # until a name row arrives, then SpellUtil's spelling of the name.
         */
        String spell;
        /**
         * Each load builds new items, so ticks are lost when the loader delivers fresh data.
         */
        boolean selected = false;
        List<String> phones = new ArrayList<>();
        List<String> emails = new ArrayList<>();

        /**
         * Format: the name, then the phones joined by commas with no separator after the name,
         * then a comma and the emails, then "|". A contact with no name starts from nothing.
         */
        @Override
        public String toString() {
            String phoneStr = Util.joinString(phones, ",");
            String emailStr = Util.joinString(emails, ",");
            String str = name == null ? "" : name;
            if (!TextUtils.isEmpty(phoneStr)) {
                str += phoneStr;
            }
            if (!TextUtils.isEmpty(emailStr)) {
                if (!TextUtils.isEmpty(str)) {
                    str += ",";
                }
                str += emailStr;
            }
            // Example: no name, phones 1 and 2 and email e give 1,2,e|; an item with none of these
            // gives just |.
            str += "|";
            return str;
        }
    }
}
