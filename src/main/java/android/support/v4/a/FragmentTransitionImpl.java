/*
 * Holds helpers that gather views and move transition names for fragment transitions, next to
 * abstract hooks that subclasses implement on transitions passed as plain Object.
 * captureTransitioningViews and findNamedViews walk the view tree to pick out visible leaves and
 * named views, and bfsAddViewChildren adds a view's descendants to a list. The name helpers either
 * change names at once and schedule a one-shot pre-draw callback to put them back, or do all their
 * renaming in that callback. The callbacks hold the passed lists and maps by reference, so callers
 * must leave them unchanged until the next pre-draw. findKeyForValue is the reverse lookup used
 * for that mapping.
 */
package android.support.v4.a;

import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewGroupCompat;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The concrete helpers here never read or pass the transition objects, so they depend only on
 * views, lists and name maps.
 */
public abstract class FragmentTransitionImpl
{
    // Returns the key whose value equals the given one, or null if there is none
    static String findKeyForValue(Map<String, String> map, String value)
    {
        // The scan is linear over all entries, and if several keys share the value, the map's
        // iteration order decides which key is returned.
        for (Map.Entry<String, String> entry : map.entrySet())
        {
            // A null value throws NullPointerException here, while entries whose value is null
            // simply never match.
            if (value.equals(entry.getValue()))
            {
                return entry.getKey();
            }
        }

        return null;
    }

    // Adds the view and all of its descendants that are not yet among the first entries of the list
    protected static void bfsAddViewChildren(List<View> list, View view)
    {
        // Only indices below startSize count as already present, so views appended during this
        // call are never checked against each other.
        int startSize = list.size();
        // If the view was already in the original part of the list, none of its subtree is added
        // either.
        if (!containedBeforeIndex(list, view, startSize))
        {
            list.add(view);
            int i = startSize;
            // The list doubles as a breadth-first queue, and size is re-read as children are
            // appended. For example, with [A] and group G holding c1 and c2, G lands at index 1
            // and c1 and c2 follow, and i walks from 1 to 3.
            while (i < list.size()) 
            {
                View current = list.get(i);
                // Plain views are passed over, and only groups contribute new entries.
                if (current instanceof ViewGroup)
                {
                    ViewGroup group = (ViewGroup) current;
                    int childCount = group.getChildCount();
                    for (int childIndex = 0; childIndex < childCount; childIndex++)
                    {
                        View child = group.getChildAt(childIndex);
                        if (!containedBeforeIndex(list, child, startSize))
                        {
                            list.add(child);
                        }
                    }

                }
                i++;
            }
        }
    }

    /**
     * Takes a raw List so that any element type can be passed, and both null and empty give true.
     */
    protected static boolean isNullOrEmpty(List list)
    {
        return list == null || list.isEmpty();
    }

    /**
     * Views are compared by identity, not equals, and only within indices below limit.
     */
    private static boolean containedBeforeIndex(List<View> list, View view, int limit)
    {
        // Each check costs up to limit comparisons, so expanding a tree into a long list costs
        // about startSize times the number of views visited.
        for (int i = 0; i < limit; i++)
        {
            if (list.get(i) == view)
            {
                return true;
            }
        }

        return false;
    }

    public abstract Object mergeTransitionsTogether(Object first, Object second, Object third);

    /**
     * Index i of the result belongs to views[i], so callers can pair names back with views by
     * position.
     */
    ArrayList<String> prepareSetNameOverridesReordered(ArrayList<View> views)
    {
        ArrayList<String> names = new ArrayList<>();
        int size = views.size();
        for (int i = 0; i < size; i++)
        {
            View view = views.get(i);
            // The name is read before it is cleared, so the returned list holds the original
            // names.
            names.add(ViewCompat.getTransitionName(view));
            // The views are left with null names, and nothing in this method restores them.
            ViewCompat.setTransitionName(view, null);
        }

        return names;
    }

    protected void getBoundsOnScreen(View view, Rect rect)
    {
        // getLocationOnScreen fills x at index 0 and y at index 1, and width and height extend
        // from that origin, so a 100x50 view at (10, 20) gives the rect (10, 20, 110, 70).
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        rect.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    void setNameOverridesReordered(View view, final ArrayList<View> sourceViews, final ArrayList<View> targetViews, final ArrayList<String> targetNames, Map<String, String> nameMap)
    {
        // The count comes from targetViews, so sourceViews must be at least as long. nameMap must
        // hold every non-null source name, or mappedName is null and equals throws.
        final int size = targetViews.size();
        final ArrayList<String> sourceNames = new ArrayList<>();
        for (int i = 0; i < size; i++)
        {
            View sourceView = sourceViews.get(i);
            String name = ViewCompat.getTransitionName(sourceView);
            // Nulls are kept as well, so that sourceNames stays aligned with sourceViews for the
            // restore below.
            sourceNames.add(name);
            if (name != null)
            {
                // The source is cleared before the lookup, so while the swap lasts only the
                // matched target carries the name. For example, a source "src" mapped to "dst"
                // ends up with null, and the target named "dst" is renamed "src".
                ViewCompat.setTransitionName(sourceView, null);
                String mappedName = nameMap.get(name);
                // k also runs up to size, so targetNames must hold at least targetViews.size()
                // entries.
                for (int k = 0; k < size; k++)
                {
                    if (mappedName.equals(targetNames.get(k)))
                    {
                        ViewCompat.setTransitionName(targetViews.get(k), name);
                        // Only the first target with a matching name receives the source name.
                        break;
                    }
                }

            }
        }

        // Restore the original names once the next pre-draw pass runs
        OneShotPreDrawListener.add(view, new Runnable() {

            @Override
            public void run()
            {
                // The restore works by index, which holds because sourceNames was filled in the
                // same order as sourceViews. Each target gets targetNames.get(i) back, whatever
                // name it had before the swap.
                for (int i = 0; i < size; i++)
                {
                    ViewCompat.setTransitionName(targetViews.get(i), targetNames.get(i));
                    ViewCompat.setTransitionName(sourceViews.get(i), sourceNames.get(i));
                }

            }
        });
    }

    /**
     * Unlike the reordered variant, this changes no names now, and all renaming waits for the next
     * pre-draw of view.
     */
    void setNameOverridesOrdered(View view, final ArrayList<View> views, final Map<String, String> nameMap)
    {
        OneShotPreDrawListener.add(view, new Runnable() {

            @Override
            public void run()
            {
                // The size is read when the runnable runs, so views added after scheduling are
                // still covered.
                int size = views.size();
                for (int i = 0; i < size; i++)
                {
                    View current = views.get(i);
                    String name = ViewCompat.getTransitionName(current);
                    // Unnamed views are left as they are, and a named view whose name is no value
                    // in nameMap ends up with a null name.
                    if (name != null)
                    {
                        // This is a reverse lookup: the key whose value equals the name, or null
                        // if none does.
                        ViewCompat.setTransitionName(current, findKeyForValue(nameMap, name));
                    }
                }

            }
        });
    }

    public abstract void beginDelayedTransition(ViewGroup group, Object target);

    /**
     * Renames only on the next pre-draw of group, and like setNameOverridesOrdered it reads
     * views.size() only when the callback runs.
     */
    void scheduleNameReset(ViewGroup group, final ArrayList<View> views, final Map<String, String> nameMap)
    {
        OneShotPreDrawListener.add(group, new Runnable() {

            @Override
            public void run()
            {
                int size = views.size();
                for (int i = 0; i < size; i++)
                {
                    View view = views.get(i);
                    // A view whose current name is not a key in nameMap ends up with a null name.
                    String name = ViewCompat.getTransitionName(view);
                    // This is a forward lookup by key, unlike the method above, which searches by
                    // value.
                    ViewCompat.setTransitionName(view, nameMap.get(name));
                }

            }
        });
    }

    public abstract void setEpicenter(Object target, Rect rect);

    public abstract void setEpicenter(Object target, View view);

    public abstract void setSharedElementTargets(Object target, View view, ArrayList<View> views);

    public abstract void scheduleRemoveTargets(Object first, Object second, ArrayList<View> firstViews, Object third, ArrayList<View> secondViews, Object fourth, ArrayList<View> thirdViews);

    public abstract void addTargets(Object target, ArrayList<View> views);

    public abstract void swapSharedElementTargets(Object target, ArrayList<View> firstViews, ArrayList<View> secondViews);

    // Collects the visible leaf views, stopping at groups that are transition groups
    void captureTransitioningViews(ArrayList<View> list, View view)
    {
        // Invisible and gone views and their subtrees are skipped entirely.
        if (view.getVisibility() == View.VISIBLE)
        {
            // A visible view that is not a group counts as a leaf and goes straight to the add
            // below.
            if (view instanceof ViewGroup)
            {
                ViewGroup group = (ViewGroup) view;
                // A transition group is kept as one unit: it falls through to the add below, and
                // its children are never visited.
                if (!ViewGroupCompat.isTransitionGroup(group))
                {
                    int childCount = group.getChildCount();
                    for (int i = 0; i < childCount; i++)
                    {
                        captureTransitioningViews(list, group.getChildAt(i));
                    }
                    // A group whose children were walked is not added itself.
                    return;
                }
            }
            list.add(view);
        }
    }

    /**
     * Collects visible named views in pre-order. A group is recorded and then descended, and a
     * later view with the same name replaces an earlier one.
     */
    void findNamedViews(Map<String, View> map, View view)
    {
        // Returning here also skips the whole subtree, so named views under a hidden parent are
        // never recorded.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        String name = ViewCompat.getTransitionName(view);
        if (name != null)
        {
            // Keys are names, so if a parent and its child are both named "a", the child, visited
            // later, is the one left in the map.
            map.put(name, view);
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++)
            {
                findNamedViews(map, group.getChildAt(i));
            }

        }
    }

    public abstract boolean canHandle(Object target);

    public abstract Object cloneTransition(Object target);

    public abstract Object mergeTransitionsInSequence(Object first, Object second, Object third);

    public abstract void addTarget(Object target, View view);

    public abstract void scheduleHideFragmentView(Object target, View view, ArrayList<View> views);

    public abstract void replaceTargets(Object target, ArrayList<View> firstViews, ArrayList<View> secondViews);

    public abstract Object wrapTransitionInSet(Object target);

    public abstract void removeTarget(Object target, View view);
}
