package com.renlenex.animator.activities;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.mobilelabs.animator.R;
import com.renlenex.animator.Fixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class MainActivityTest {

    @Test
    public void startsOnTheDraftsWithTheBundledDraftsCard() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fixtures.idle();
        RecyclerView drafts = (RecyclerView) activity.findViewById(R.id.drafts_list);
        assertEquals(1, drafts.getAdapter().getItemCount());
        TextView name = (TextView) drafts.getChildAt(0).findViewById(R.id.draft_name);
        assertEquals("Sample", name.getText().toString());
    }
}
