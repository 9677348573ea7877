package android.support.v4.a;

import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewGroupCompat;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class v
{
    // Returns the key whose value equals the given one, or null if there is none
    static String a(Map<String, String> map, String value)
    {
        for (Map.Entry<String, String> entry : map.entrySet())
        {
            if (value.equals(entry.getValue()))
            {
                return entry.getKey();
            }
        }

        return null;
    }

    // Adds the view and all of its descendants that are not yet among the first entries of the list
    protected static void a(List<View> list, View view)
    {
        int startSize = list.size();
        if (!a(list, view, startSize))
        {
            list.add(view);
            int i = startSize;
            // The list doubles as a breadth-first queue, and size is re-read as children are
            // appended. For example, with [A] and group G holding c1 and c2, G lands at index 1
            // and c1 and c2 follow, and i walks from 1 to 3.
            while (i < list.size()) 
            {
                View current = list.get(i);
                if (current instanceof ViewGroup)
                {
                    ViewGroup group = (ViewGroup) current;
                    int childCount = group.getChildCount();
                    for (int childIndex = 0; childIndex < childCount; childIndex++)
                    {
                        View child = group.getChildAt(childIndex);
                        if (!a(list, child, startSize))
                        {
                            list.add(child);
                        }
                    }

                }
                i++;
            }
        }
    }

    protected static boolean a(List list)
    {
        return list == null || list.isEmpty();
    }

    /**
     * Views are compared by identity, not equals, and only within indices below limit.
     */
    private static boolean a(List<View> list, View view, int limit)
    {
        for (int i = 0; i < limit; i++)
        {
            if (list.get(i) == view)
            {
                return true;
            }
        }

        return false;
    }

    public abstract Object a(Object first, Object second, Object third);

    /**
     * Index i of the result belongs to views[i], so callers can pair names back with views by
     * position.
     */
    ArrayList<String> a(ArrayList<View> views)
    {
        ArrayList<String> names = new ArrayList<>();
        int size = views.size();
        for (int i = 0; i < size; i++)
        {
            View view = views.get(i);
            names.add(ViewCompat.getTransitionName(view));
            ViewCompat.setTransitionName(view, (String) null);
        }

        return names;
    }

    protected void a(View view, Rect rect)
    {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        rect.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    void a(View view, final ArrayList<View> sourceViews, final ArrayList<View> targetViews, final ArrayList<String> targetNames, Map<String, String> nameMap)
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
                ViewCompat.setTransitionName(sourceView, (String) null);
                String mappedName = nameMap.get(name);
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
        ad.a(view, new Runnable() {

            @Override
            public void run()
            {
                for (int i = 0; i < size; i++)
                {
                    ViewCompat.setTransitionName((View) targetViews.get(i), (String) targetNames.get(i));
                    ViewCompat.setTransitionName((View) sourceViews.get(i), (String) sourceNames.get(i));
                }

            }
        });
    }

    void a(View view, final ArrayList<View> views, final Map<String, String> nameMap)
    {
        ad.a(view, new Runnable() {

            @Override
            public void run()
            {
                // The size is read when the runnable runs, so views added after scheduling are
                // still covered.
                int size = views.size();
                for (int i = 0; i < size; i++)
                {
                    View current = (View) views.get(i);
                    String name = ViewCompat.getTransitionName(current);
                    if (name != null)
                    {
                        // This is a reverse lookup: the key whose value equals the name, or null
                        // if none does.
                        ViewCompat.setTransitionName(current, v.a(nameMap, name));
                    }
                }

            }
        });
    }

    public abstract void a(ViewGroup group, Object target);

    void a(ViewGroup group, final ArrayList<View> views, final Map<String, String> nameMap)
    {
        ad.a(group, new Runnable() {

            @Override
            public void run()
            {
                int size = views.size();
                for (int i = 0; i < size; i++)
                {
                    View view = (View) views.get(i);
                    String name = ViewCompat.getTransitionName(view);
                    // This is a forward lookup by key, unlike the method above, which searches by
                    // value.
                    ViewCompat.setTransitionName(view, (String) nameMap.get(name));
                }

            }
        });
    }

    public abstract void a(Object target, Rect rect);

    public abstract void a(Object target, View view);

    public abstract void a(Object target, View view, ArrayList<View> views);

    public abstract void a(Object first, Object second, ArrayList<View> firstViews, Object third, ArrayList<View> secondViews, Object fourth, ArrayList<View> thirdViews);

    public abstract void a(Object target, ArrayList<View> views);

    public abstract void a(Object target, ArrayList<View> firstViews, ArrayList<View> secondViews);

    // Collects the visible leaf views, stopping at groups that are transition groups
    void a(ArrayList<View> list, View view)
    {
        // 0 is View.VISIBLE, so invisible and gone views and their subtrees are skipped entirely.
        if (view.getVisibility() == 0)
        {
            if (view instanceof ViewGroup)
            {
                ViewGroup group = (ViewGroup) view;
                if (!ViewGroupCompat.isTransitionGroup(group))
                {
                    int childCount = group.getChildCount();
                    for (int i = 0; i < childCount; i++)
                    {
                        a(list, group.getChildAt(i));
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
    void a(Map<String, View> map, View view)
    {
        if (view.getVisibility() != 0)
        {
            return;
        }
        String name = ViewCompat.getTransitionName(view);
        if (name != null)
        {
            map.put(name, view);
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++)
            {
                a(map, group.getChildAt(i));
            }

        }
    }

    public abstract boolean a(Object target);

    public abstract Object b(Object target);

    public abstract Object b(Object first, Object second, Object third);

    public abstract void b(Object target, View view);

    public abstract void b(Object target, View view, ArrayList<View> views);

    public abstract void b(Object target, ArrayList<View> firstViews, ArrayList<View> secondViews);

    public abstract Object c(Object target);

    public abstract void c(Object target, View view);
}
