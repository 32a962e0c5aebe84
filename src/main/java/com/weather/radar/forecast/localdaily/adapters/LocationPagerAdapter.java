package com.weather.radar.forecast.localdaily.adapters;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.weather.radar.forecast.localdaily.fragments.HomeFragment;
import com.weather.radar.forecast.localdaily.models.Location.Address;

import java.util.ArrayList;

/**
 * One HomeFragment per address. With more than one address it adds a copy of the last address
 * before the first and a copy of the first after the last, so swiping can wrap around.
 */
public class LocationPagerAdapter extends FragmentPagerAdapter {
    SparseArray<Fragment> fragments = new SparseArray<>();
    private ArrayList<Address> addresses = new ArrayList<>();

    public LocationPagerAdapter(FragmentManager fm, ArrayList<Address> addresses) {
        super(fm);
        this.addresses = addresses;
        if (this.addresses == null) {
            this.addresses = new ArrayList<>();
        }
        initFragments();
    }

    /**
     * One null slot per page so setRateHidden sees every page index; slots are filled lazily in getItem.
     */
    private void initFragments() {
        fragments.clear();
        int size = addresses.size();
        if (size > 1) {
            size += 2;
        }
        for (int i = 0; i < size; i++) {
            fragments.put(i, null);
        }
    }

    /**
     * SparseArray.size counts the null slots too, so pages not yet created are skipped by the null
     * check.
     */
    public void setRateHidden(boolean isHidden) {
        if (fragments != null) {
            for (int i = 0; i < fragments.size(); i++) {
                HomeFragment homeFragment = (HomeFragment) fragments.get(i);
                if (homeFragment != null) {
                    homeFragment.setRateHidden(isHidden);
                }
            }
        }
    }

    /**
     * With 3 addresses (5 pages): page 0 maps to index 2, pages 1 to 3 map to 0 to 2, page 4 maps
     * to 0.
     */
    public int getAddressIndex(int pos) {
        int size = addresses.size();
        if (pos == 0) {
            return size - 1;
        }
        if (pos == size + 1) {
            return 0;
        }
        return pos - 1;
    }

    /**
     * Only real pages get the address; the two wrap-around pages are left unchanged.
     */
    public void bindPageAddress(int pos) {
        int index;
        int size = addresses.size();
        boolean flag = false;
        if (pos == 0) {
            index = size - 1;
            // With a single address page 0 is the only real page.
            flag = size == 1;
        } else if (pos != size + 1) {
            index = pos - 1;
            flag = true;
        } else {
            index = 0;
        }
        // The second argument is true only when the page shows the first address.
        if (fragments.get(pos) != null && flag) {
            ((HomeFragment) fragments.get(pos)).setAddress(addresses.get(index), index == 0);
        }
    }

    /**
     * As in bindPageAddress, wrap-around pages are skipped.
     */
    public void updateAdVisibility(int position) {
        int count = addresses.size();
        boolean flag = true;

        if ((position == 0 && count > 1) || position == count + 1) {
            flag = false;
        }

        if (fragments.get(position) != null && flag) {
            ((HomeFragment) fragments.get(position)).updateAdVisibility();
        }
    }

    /**
     * Unlike bindPageAddress, this also updates the wrap-around pages.
     */
    public void refreshFragment(int position) {
        int index;
        int size = addresses.size();
        if (position == 0) {
            index = size - 1;
        } else if (position != size + 1) {
            index = position - 1;
        } else {
            index = 0;
        }
        if (fragments.get(position) != null) {
            ((HomeFragment) fragments.get(position)).setAddress(addresses.get(index), index == 0);
        }
    }

    /**
     * Loads the weather of the page the activity shows. The page is created here if the pager has
     * not built it yet; HomeFragment.setAddress keeps the address until its views exist.
     */
    public void loadPage(int position) {
        if (position < 0 || position >= getCount()) return;
        getItem(position);
        refreshFragment(position);
    }

    public void refreshAd(int position) { updateAdVisibility(position); }

    public void onPageResumed(int position) { bindPageAddress(position); }

    public int getAddressCount() {
        if (addresses == null) {
            return 0;
        }
        return addresses.size();
    }


    /**
     * Each page is created once and cached; the second argument to newInstance is false only for
     * page 1.
     */
    @Override
    public Fragment getItem(int position) {
        int addressIndex = getAddressIndex(position);
        if (fragments.get(position) == null) {
            HomeFragment homeFragment = HomeFragment.newInstance(addresses.get(addressIndex), position != 1);
            homeFragment.pageIndex = position;
            fragments.put(position, homeFragment);
        }
        return fragments.get(position);
    }


    /**
     * After the pager is rebuilt, FragmentPagerAdapter re-attaches the page fragment an earlier
     * adapter left under the same tag instead of calling getItem; caching it lets bindPageAddress
     * and refreshFragment give the page shown this adapter's address.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    /**
     * One or zero addresses get no wrap-around pages: 1 address gives 1 page, 3 give 5.
     */
    @Override
    public int getCount() {
        int size = addresses.size();
        return size > 1 ? size + 2 : size;
    }
}
