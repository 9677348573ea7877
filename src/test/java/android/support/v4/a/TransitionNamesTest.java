/*
 * Tests FragmentTransitionImpl's name and view helpers under Robolectric, using a subclass whose
 * hooks do nothing so that the concrete helpers can be called. The tests cover the reverse map
 * lookup, capturing and clearing names in list order, the swap and later restore of source and
 * target names, and which views the visibility walk collects. Pre-draw is fired by hand through
 * the root's ViewTreeObserver, so the scheduled restore runs without a real layout pass.
 */
package android.support.v4.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TransitionNamesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The helpers under test are FragmentTransitionImpl's own; its transition hooks are not called. */
    private static class Helpers extends FragmentTransitionImpl {
        public Object mergeTransitionsTogether(Object first, Object second, Object third) { return null; }
        public void beginDelayedTransition(ViewGroup group, Object target) { }
        public void setEpicenter(Object target, Rect rect) { }
        public void setEpicenter(Object target, View view) { }
        public void setSharedElementTargets(Object target, View view, ArrayList<View> views) { }
        public void scheduleRemoveTargets(Object first, Object second, ArrayList<View> firstViews, Object third, ArrayList<View> secondViews, Object fourth, ArrayList<View> thirdViews) { }
        public void addTargets(Object target, ArrayList<View> views) { }
        public void swapSharedElementTargets(Object target, ArrayList<View> firstViews, ArrayList<View> secondViews) { }
        public boolean canHandle(Object target) { return false; }
        public Object cloneTransition(Object target) { return null; }
        public Object mergeTransitionsInSequence(Object first, Object second, Object third) { return null; }
        public void addTarget(Object target, View view) { }
        public void scheduleHideFragmentView(Object target, View view, ArrayList<View> views) { }
        public void replaceTargets(Object target, ArrayList<View> firstViews, ArrayList<View> secondViews) { }
        public Object wrapTransitionInSet(Object target) { return null; }
        public void removeTarget(Object target, View view) { }
    }

    /**
     * Builds a detached view with a transition name; it needs no parent, because the helpers only
     * read and write names.
     */
    private View named(String name) {
        View view = new View(context);
        view.setTransitionName(name);
        return view;
    }

    @Test
    public void reverseLookupFindsTheKeyOfAValue() {
        Map<String, String> names = new HashMap<>();
        names.put("from", "to");
        assertEquals("from", FragmentTransitionImpl.findKeyForValue(names, "to"));
        // Passing the key instead finds nothing, which shows that the search goes by value only.
        assertNull(FragmentTransitionImpl.findKeyForValue(names, "from"));
    }

    @Test
    public void captureReturnsNamesInViewOrderAndClearsThem() {
        View first = named("one");
        View second = named("two");
        // A new ArrayList is built because the helper takes an ArrayList, not the list view that
        // Arrays.asList returns.
        ArrayList<String> captured = new Helpers().prepareSetNameOverridesReordered(new ArrayList<>(Arrays.asList(first, second)));
        assertEquals(Arrays.asList("one", "two"), captured);
        assertNull(first.getTransitionName());
        assertNull(second.getTransitionName());
    }

    @Test
    public void overriddenNamesAreRestoredOnTheNextPreDraw() {
        // root is only the view whose observer gets the pre-draw listener, and source and target
        // are never attached to it.
        View root = new FrameLayout(context);
        View source = named("src");
        View target = named("dst");
        Map<String, String> map = new HashMap<>();
        map.put("src", "dst");
        new Helpers().setNameOverridesReordered(root, new ArrayList<>(Arrays.asList(source)), new ArrayList<>(Arrays.asList(target)),
                new ArrayList<>(Arrays.asList("dst")), map);
        // The swap has already taken effect before any pre-draw happens.
        assertNull(source.getTransitionName());
        assertEquals("src", target.getTransitionName());

        // Firing pre-draw by hand runs the one-shot restore and puts both original names back.
        root.getViewTreeObserver().dispatchOnPreDraw();
        assertEquals("src", source.getTransitionName());
        assertEquals("dst", target.getTransitionName());
    }

    @Test
    public void visibleLeavesStopAtTransitionGroupsAndSkipHiddenViews() {
        FrameLayout root = new FrameLayout(context);
        View leaf = new View(context);
        View hidden = new View(context);
        hidden.setVisibility(View.GONE);
        FrameLayout group = new FrameLayout(context);
        // Marking the group as a transition group makes the walk add it as a single view and skip
        // its child.
        group.setTransitionGroup(true);
        group.addView(new View(context));
        root.addView(leaf);
        root.addView(hidden);
        root.addView(group);

        ArrayList<View> leaves = new ArrayList<>();
        new Helpers().captureTransitioningViews(leaves, root);
        // The GONE view and the group's child are both absent, and root itself is not listed
        // because its children were walked.
        assertEquals(Arrays.asList(leaf, group), leaves);
    }
}
