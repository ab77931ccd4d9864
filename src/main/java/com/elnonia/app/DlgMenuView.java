/*
 * Shows a full-width menu of code/name items anchored to the bottom of the screen and records
 * which code the user taps. Each row button carries its item's code in its tag. The inner adapter
 * forwards a tap to the dialog, which marks the result OK, stores the code and dismisses. Cancel
 * clears the code, so callers read getDialogResult and getSelectedCode after dismissal. The item
 * list comes from the two-argument constructor and is read in onCreate to build the adapter.
 */
package com.elnonia.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.elnonia.appbase.AppLanguage;
import com.elnonia.autolayout.AutoLayout;

import java.util.ArrayList;
import java.util.List;

public class DlgMenuView extends Dialog {

    //----- Constant variables
    private static String CLASS_NAME = "DlgMenuView";


    //----- Public class
    public static class ItemData {

        //----- Variables
        private String  mCode = "";
        private String  mName = "";

        //----- Constructor
        public ItemData(String code, String name) {
            mCode = code;
            mName = name;
        }

        //----- Public methods
        public String getCode() {
            return mCode;
        }

        public void setCode(String value) {
            mCode = value;
        }

        public String getName() {
            return mName;
        }

        public void setName(String value) {
            mName = value;
        }

    }

    //----- Enum variables
    public enum DialogResultEnum {
        Cancel,
        OK
    }

    //----- Variables
    private String              mTitle;
    private List<ItemData>      mData;
    /**
     * Empty until an item is tapped. Cancel sets it back to empty.
     */
    private String              mCode = "";
    /**
     * Starts as Cancel, so dismissing by back or outside touch reports Cancel with an empty code.
     */
    private DialogResultEnum    mDialogResult = DialogResultEnum.Cancel;

    //----- Controls
    private ListView            c_lstView = null;
    private Button              c_btnCancel = null;

    public DlgMenuView(Context context) {
        super(context);
    }

    public DlgMenuView(Context context, List<ItemData> data) {
        super(context);

        mData = data;
    }

    private static String getLang(String key, Object... params) {
        return AppLanguage.translate(CLASS_NAME, key, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            AutoLayout.setContentView(this, R.layout.dlg_menuview_layout);

            // The transparent decor background, bottom gravity and match-parent width together
            // make the window sit as a full-width sheet along the bottom edge.
            getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
            getWindow().setGravity(Gravity.BOTTOM);
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

            c_btnCancel = findViewById(R.id.c_btnCancel);
            c_btnCancel.setText(getLang("Cancel"));
            c_btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    c_btnCancel_Click();
                }
            });

            // No height cap is applied, so the menu grows with its item count.
            ListViewAdapter adapter = new ListViewAdapter(getContext(), mData);
            adapter.setOnItemClickListener(new ListViewAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(String code) {
                    c_lstView_ItemClick(code);
                }
            });

            c_lstView = findViewById(R.id.c_lstView);
            c_lstView.setAdapter(adapter);
        } catch(Exception ex) {
            DlgAlert.showError(this, ex, null);
        }
    }

    private void c_btnCancel_Click() {
        try {
            // Resetting both result and code here means a cancel never reports an earlier
            // selection.
            mDialogResult = DialogResultEnum.Cancel;
            mCode = "";
            dismiss();
        } catch(Exception ex1) {
            DlgAlert.showError(this, ex1, null);
        }
    }

    private void c_lstView_ItemClick(String code) {
        try {
            // The code is stored before dismiss, so it is already set when dismissal completes.
            mDialogResult = DialogResultEnum.OK;
            mCode = code;
            dismiss();
        } catch(Exception ex1) {
            DlgAlert.showError(this, ex1, null);
        }
    }


    //---------- Public Methods
    public DialogResultEnum getDialogResult() {
        return mDialogResult;
    }

    public String getSelectedCode() {
        return mCode;
    }


    //---------- List view adapter
    private static class ListViewAdapter extends ArrayAdapter<ItemData> {

        //----- Listener variables
        public interface OnItemClickListener {
            void onItemClick(String value);
        }


        //----- Variables
        private LayoutInflater  mInflater = null;
        private OnItemClickListener mOnItemClickListener = null;

        //----- Constructor
        public ListViewAdapter(Context context, List<ItemData> data) {
            // The -1 layout id goes unused because getView inflates its own row. The new list
            // keeps add from touching the caller's list.
            super(context, -1, new ArrayList<ItemData>());

            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            clear();
            for(ItemData item : data) {
                add(item);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemData itemData = getItem(position);

            // Inflates a new row on every call and ignores convertView.
            View row = mInflater.inflate(R.layout.dlg_menuview_item_layout, parent, false);

            Button c_btnItem = row.findViewById(R.id.c_btnItem);
            c_btnItem.setText(itemData.getName());
            // The tag carries the code to the shared click handler.
            c_btnItem.setTag(itemData.getCode());
            c_btnItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    c_btnItem_Click(view);
                }
            });

            return row;
        }

        private void c_btnItem_Click(View view) {
            try {
                // Recovers the code from the tag. If no listener is set, the tap is ignored.
                String code = (String)view.getTag();

                if(mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(code);
                }
            } catch(Exception ex) {
                DlgAlert.showError(getContext(), ex, null);
            }
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            mOnItemClickListener = listener;
        }

    }

}
