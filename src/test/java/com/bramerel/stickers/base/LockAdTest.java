/*
 * Checks the strip's lock icons, what happens when a locked sticker is tapped, and the module ad's
 * listener. Lock state is kept in the activity's preferences, so a second editor started in the
 * same test sees what the first one stored.
 */
package com.bramerel.stickers.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The rate lock, per-sticker unlocks, and the module ad. */
public class LockAdTest extends EditorTestBase {

	@Test
	public void rateLockAnsweredYesUnlocksEveryRateStickerAndOpensTheStore() throws Exception {
		EditorActivity a = startOnGrey();
		// Set up before the click, because the click holds the main thread in the Yes/No dialog
		// until the helper thread answers it.
		answerNextDialog(true);
		a.stikersImg.get(1).performClick();
		// Answering yes opens the store instead of laying the sticker, so no sticker view exists.
		assertNull(a.stikerImageView);
		assertEquals(View.INVISIBLE, a.locksImg.get(1).getVisibility());
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=com.bramerel.stickers.base"), store.getData());
		assertFalse(a.getPreferences(0).getBoolean("ItemsLock", true));

		// sticker 6 has a rate lock too, and a new editor remembers the unlock
		EditorActivity next = startOnGrey();
		// Each arrow click moves the strip by one sticker, so after two clicks slot 3 shows
		// sticker 6.
		next.bottomSrollablePamel.findViewById(R.id.rightArr).performClick();
		next.bottomSrollablePamel.findViewById(R.id.rightArr).performClick();
		assertEquals(View.INVISIBLE, next.locksImg.get(3).getVisibility());
		next.stikersImg.get(3).performClick();
		assertNotNull(next.stikerImageView);
	}

	@Test
	public void rateLockAnsweredNoLaysTheStickerAndKeepsTheLock() throws Exception {
		EditorActivity a = startOnGrey();
		answerNextDialog(false);
		a.stikersImg.get(1).performClick();
		idle();
		assertNotNull(a.stikerImageView);
		assertTrue(a.isLocked);
		assertEquals(View.VISIBLE, a.locksImg.get(1).getVisibility());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void aStoredPerStickerUnlockIsReadBack() throws Exception {
		// The value the first editor saves is read by the second, which shows slot 1 unlocked
		// while the rate lock as a whole stays on.
		startOnGrey().saveLock(2, 0);
		EditorActivity a = startOnGrey();
		assertTrue(a.isLocked);
		assertEquals(View.INVISIBLE, a.locksImg.get(1).getVisibility());
		a.stikersImg.get(1).performClick();
		assertNotNull(a.stikerImageView);
	}

	@Test
	public void moduleAdReachesItsListener() throws Exception {
		// The ad's callback arrives through the main looper, and the only trace checked is the log
		// line it writes.
		startOnGrey().ShowLeadBoltAdd();
		idle();
		assertTrue(ShadowLog.getLogsForTag("LEADBOLT").stream().anyMatch(l -> l.msg.equals("Ad displayed")));
	}
}
