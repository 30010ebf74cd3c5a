/*
 * Shows a full-window dialog with two swipeable pages, shop categories at position 0 and goods
 * categories at position 1, plus two tab labels above them. Swiping fires onPageSelected, and
 * tapping a label calls popupShoppingSelecter and moves the pager, so either way the label styles
 * follow the page. The pages are child fragments kept in mFragments and served by the inner
 * adapter. A back button dismisses the dialog.
 */
package com.eltera.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltera.weplay.R;

import java.util.ArrayList;
import java.util.List;

public class FragDialogShopping extends DialogFragment {
    /**
     * Refers to this fragment so the back button's listener can dismiss it.
     */
    DialogFragment dialog;
    ViewPager vp_category;
    private List<Fragment> mFragments = new ArrayList<>();
    TextView select_goods,select_shop;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   dialog = this;
        // Set before the dialog is created so the custom theme applies.
        setStyle(DialogFragment.STYLE_NORMAL,R.style.loading_dialog);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v_shopping_category = inflater.inflate(R.layout.popup_frag_shopping_category, container, false);
        vp_category = (ViewPager) v_shopping_category.findViewById(R.id.vp_category);
        vp_category.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 is the shop page; any other position gets the goods style.
                if (position == 0) { popupShoppingSelecter("shop"); } else { popupShoppingSelecter("goods");}
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        LinearLayout bt_shopping_goback = (LinearLayout)v_shopping_category.findViewById(R.id.bt_popup_goback);
        bt_shopping_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { if (dialog != null) { dialog.dismiss();}
            }
        });

        select_goods = (TextView)v_shopping_category.findViewById(R.id.select_goods);
        select_goods.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {   popupShoppingSelecter("goods"); vp_category.setCurrentItem(1, true);}
        });

        select_shop = (TextView)v_shopping_category.findViewById(R.id.select_shop);
        select_shop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {popupShoppingSelecter("shop"); vp_category.setCurrentItem(0, true); }
        });

        // Insertion order fixes the page positions, shop at 0 and goods at 1, which the checks in
        // onPageSelected and the label listeners assume.
        mFragments.add(FragShopCategory.newInstance(0));
        mFragments.add(FragGoodsCategory.newInstance(1));
        // The child fragment manager makes the pages belong to this dialog.
        AdapterViewPagerShoppingCategory adapter = new AdapterViewPagerShoppingCategory(getChildFragmentManager(), mFragments);
        vp_category.setAdapter(adapter);

        // Must come before the dialog's content is set, which happens after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams wl = getDialog().getWindow().getAttributes();
        wl.gravity = Gravity.FILL;

        return v_shopping_category;
    }

    /**
     * Switches both labels at once. "shop" gives the shop label the hover background and white
     * text, and the goods label the wait background and #ff4400 text. Any other string gives the
     * reverse. A null argument throws, because equals is called on it.
     */
    public void popupShoppingSelecter(String shopping_status){
        if (shopping_status.equals("shop")) {
            select_shop.setBackgroundResource(R.drawable.button_select_left_hover);
            select_shop.setTextColor(Color.parseColor("#ffffff"));
            select_goods.setBackgroundResource(R.drawable.button_select_right_wait);
            select_goods.setTextColor(Color.parseColor("#ff4400"));
        }
        else{
            select_shop.setBackgroundResource(R.drawable.button_select_left_wait);
            select_shop.setTextColor(Color.parseColor("#ff4400"));
            select_goods.setBackgroundResource(R.drawable.button_select_right_hover);
            select_goods.setTextColor(Color.parseColor("#ffffff"));
        }
    }

    /**
     * Serves the fragments of the given list in list order.
     */
    public class AdapterViewPagerShoppingCategory extends FragmentPagerAdapter {
        private static final int TAB_COUNT = 2;
        private List<Fragment> mFragmentList;

        public AdapterViewPagerShoppingCategory(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            mFragmentList = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns null while the list holds fewer than TAB_COUNT (2) pages, so both fragments
            // must be added before the pager asks for items.
            return (mFragmentList == null || mFragmentList.size() < TAB_COUNT)   ? null : mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            // The count follows the list size, not TAB_COUNT.
            return (mFragmentList == null) ? 0 : mFragmentList.size();
        }

        /**
         * With no call to the base method, a page is not detached when the pager drops it, so each
         * page stays attached once created.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }
    }
}
