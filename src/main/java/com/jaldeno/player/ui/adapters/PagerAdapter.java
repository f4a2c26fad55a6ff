package com.jaldeno.player.ui.adapters;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.jaldeno.player.utils.Lists;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Fragment pager whose pages are added as a fragment class with its arguments; the fragment of a
 * page is created when the pager first shows it.
 */
public class PagerAdapter extends FragmentPagerAdapter {
    private final FragmentActivity mFragmentActivity;
    private final List<Class<? extends Fragment>> mClasses = Lists.newArrayList();
    private final List<Bundle> mArguments = Lists.newArrayList();
    private final SparseArray<WeakReference<Fragment>> mFragments = new SparseArray<>();

    public PagerAdapter(FragmentActivity fragmentActivity) {
        super(fragmentActivity.getSupportFragmentManager());
        mFragmentActivity = fragmentActivity;
    }

    public void add(Class<? extends Fragment> className, Bundle arguments) {
        mClasses.add(className);
        mArguments.add(arguments);
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return Fragment.instantiate(mFragmentActivity, mClasses.get(position).getName(),
                mArguments.get(position));
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The pager may hand back a fragment that the fragment manager kept, so it is recorded here.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mFragments.put(position, new WeakReference<>(fragment));
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
        mFragments.remove(position);
    }

    /**
     * The live fragment of a page, or null when the pager has not created it.
     */
    public Fragment getFragment(int position) {
        WeakReference<Fragment> reference = mFragments.get(position);
        return reference == null ? null : reference.get();
    }

    @Override
    public int getCount() {
        return mClasses.size();
    }
}
