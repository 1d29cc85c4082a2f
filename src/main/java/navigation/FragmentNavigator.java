package navigation;

import android.view.View;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cz.aldetor.cpsk.R;

import history.PopController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Keeps one stack of fragment tags per bottom-navigation tab and shows the top of the selected
 * one in R.id.fl_container. The root of a tab comes from the listener when the tab is first
 * shown. hideStrategy decides what happens to the fragments that are not shown: 0 detaches them,
 * 1 hides them and 3 removes them.
 */
public final class FragmentNavigator
{
	public static final String EXTRA_TAG_COUNT = FragmentNavigator.class.getName() + ":EXTRA_TAG_COUNT";
	public static final String EXTRA_SELECTED_TAB_INDEX = FragmentNavigator.class.getName() + ":EXTRA_SELECTED_TAB_INDEX";
	public static final String EXTRA_CURRENT_FRAGMENT = FragmentNavigator.class.getName() + ":EXTRA_CURRENT_FRAGMENT";
	public static final String EXTRA_FRAGMENT_STACK = FragmentNavigator.class.getName() + ":EXTRA_FRAGMENT_STACK";

	/**
	 * Gives the root fragment of each tab.
	 */
	public interface RootFragmentListener
	{
		Fragment getRootFragment(int index);
	}

	/**
	 * Holds the controller that pops fragments of this navigator.
	 */
	public static final class HistoryController
	{
		public final PopController popController;

		public HistoryController(PopController popController)
		{
			this.popController = popController;
		}
	}

	public final FragmentManager fragmentManager;
	public final ArrayList<Stack<String>> stacks = new ArrayList<>();
	public final Map<String, WeakReference<Fragment>> fragmentCache = new HashMap<>();
	public final HistoryController historyController;
	public RootFragmentListener listener;
	public Object logger;
	public int hideStrategy;
	public NavigationState transactionOptions;
	public int currentTab = -1;
	public int tagCount;
	public Fragment activeFragment;

	public FragmentNavigator(FragmentManager fragmentManager)
	{
		this.fragmentManager = fragmentManager;
		this.historyController = new HistoryController(new PopController(this));
	}

	/**
	 * Commits as the options allow: with state loss when allowStateLoss is set.
	 */
	public static void commit(FragmentTransaction transaction, NavigationState options)
	{
		if (options != null && options.allowStateLoss)
			transaction.commitAllowingStateLoss();
		else
			transaction.commit();
	}

	public FragmentTransaction createTransaction(NavigationState options, boolean popping, boolean animated)
	{
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (options != null && options.sharedElements != null)
		{
			for (Pair<View, String> element : options.sharedElements)
				transaction.addSharedElement(element.first, element.second);
		}
		return transaction;
	}

	public Fragment findFragment(String tag)
	{
		WeakReference<Fragment> ref = fragmentCache.get(tag);
		if (ref != null)
		{
			Fragment fragment = ref.get();
			if (fragment != null)
				return fragment;
			fragmentCache.remove(tag);
		}
		return fragmentManager.findFragmentByTag(tag);
	}

	public String generateTag(Fragment fragment)
	{
		return fragment.getClass().getName() + (++tagCount);
	}

	public Fragment rootFragment(int index)
	{
		Fragment fragment = listener != null ? listener.getRootFragment(index) : null;
		if (fragment == null)
			throw new IllegalStateException("No root fragment for tab " + index);
		return fragment;
	}

	/**
	 * The fragment on top of the selected tab's stack, or null when no tab is selected.
	 */
	public Fragment getCurrentFragment()
	{
		if (activeFragment != null && activeFragment.isAdded() && !activeFragment.isDetached())
			return activeFragment;
		if (currentTab < 0 || currentTab >= stacks.size() || stacks.get(currentTab).isEmpty())
			return activeFragment;
		Fragment fragment = findFragment(stacks.get(currentTab).peek());
		return fragment != null ? fragment : activeFragment;
	}

	/**
	 * The fragments of a tab's stack, root first, or null for an unknown tab.
	 */
	public List<Fragment> stackAt(int tab)
	{
		if (tab < 0 || tab >= stacks.size())
			return null;
		ArrayList<Fragment> fragments = new ArrayList<>();
		for (String tag : stacks.get(tab))
		{
			Fragment fragment = findFragment(tag);
			if (fragment != null)
				fragments.add(fragment);
		}
		return fragments;
	}

	public boolean isRoot()
	{
		return currentTab >= 0 && currentTab < stacks.size() && stacks.get(currentTab).size() <= 1;
	}

	/**
	 * Shows the fragment on top of the selected tab's stack in the transaction, creating the
	 * tab's root when the stack is empty or its top is gone.
	 */
	public Fragment showPreviousFragment(FragmentTransaction transaction, boolean attach)
	{
		Stack<String> stack = stacks.get(currentTab);
		Fragment fragment = stack.isEmpty() ? null : findFragment(stack.peek());
		if (fragment == null)
		{
			stack.clear();
			fragment = rootFragment(currentTab);
			String tag = generateTag(fragment);
			stack.push(tag);
			fragmentCache.put(tag, new WeakReference<>(fragment));
			transaction.add(R.id.fl_container, fragment, tag);
		}
		else if (!fragment.isAdded() && !fragment.isDetached())
			transaction.add(R.id.fl_container, fragment, stack.peek());
		else if (attach)
			transaction.attach(fragment);
		else
			transaction.show(fragment);
		return fragment;
	}

	private void putAway(FragmentTransaction transaction, Fragment fragment)
	{
		if (fragment == null)
			return;
		if (hideStrategy == 0)
			transaction.detach(fragment);
		else if (hideStrategy == 3)
			transaction.remove(fragment);
		else
			transaction.hide(fragment);
	}

	private void execute(FragmentTransaction transaction, NavigationState options)
	{
		commit(transaction, options);
		if (!fragmentManager.isStateSaved())
			fragmentManager.executePendingTransactions();
	}

	/**
	 * Shows the given tab's top fragment and puts the current one away.
	 */
	public void selectTabIndex(int tab)
	{
		if (tab < 0 || tab >= stacks.size())
			throw new IndexOutOfBoundsException("Can't switch to a tab that hasn't been initialized, Index : " + tab);
		if (currentTab == tab)
			return;
		FragmentTransaction transaction = createTransaction(transactionOptions, false, false);
		putAway(transaction, getCurrentFragment());
		currentTab = tab;
		activeFragment = showPreviousFragment(transaction, hideStrategy == 0);
		execute(transaction, transactionOptions);
	}

	/**
	 * Puts the fragment on top of the selected tab's stack.
	 */
	public void pushFragment(Fragment fragment)
	{
		if (fragment == null || currentTab < 0)
			return;
		FragmentTransaction transaction = createTransaction(transactionOptions, false, true);
		putAway(transaction, getCurrentFragment());
		String tag = generateTag(fragment);
		stacks.get(currentTab).push(tag);
		fragmentCache.put(tag, new WeakReference<>(fragment));
		transaction.add(R.id.fl_container, fragment, tag);
		activeFragment = fragment;
		execute(transaction, transactionOptions);
	}

	/**
	 * Removes every fragment above the tab's root; the root is shown when the tab is selected.
	 */
	public void resetStack(int tab, NavigationState options)
	{
		if (tab < 0 || tab >= stacks.size())
			return;
		Stack<String> stack = stacks.get(tab);
		if (stack.size() <= 1)
			return;
		FragmentTransaction transaction = createTransaction(options, true, tab == currentTab);
		while (stack.size() > 1)
		{
			String tag = stack.pop();
			Fragment fragment = findFragment(tag);
			fragmentCache.remove(tag);
			if (fragment != null)
				transaction.remove(fragment);
		}
		if (tab == currentTab)
			activeFragment = showPreviousFragment(transaction, hideStrategy == 0);
		execute(transaction, options);
	}
}
