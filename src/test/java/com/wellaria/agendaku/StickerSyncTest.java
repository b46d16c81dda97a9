/*
 * Checks that building MainMenu fetches sticker types, stickers and emoticons into the local
 * database. After each of two starts there must be exactly one type, that type's two stickers and
 * one emoticon, with image names turned into paths under pathImageStickerEmote. Rows from an
 * earlier start that the server no longer lists must be gone.
 */
package com.wellaria.agendaku;

import static org.junit.Assert.assertEquals;

import com.wellaria.agendaku.tools.DatabaseHandler;
import com.wellaria.agendaku.tools.GeneralTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StickerSyncTest {

	@BeforeClass
	public static void server() throws Exception {
		Harness.start("{}");
	}

	@Test
	public void stickerTypesListsAndEmoticonsAreStoredAndStickersReplacedOnEachStart() throws Exception {
		Harness.signIn("demo", "demo123");
		final DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		// left from an earlier start: a type and a sticker the server no longer has
		db.addStickerType("9", "Old", "old.png");
		// Type 9 and its sticker are extra rows: if they survived, the counts waited for below
		// would not be reached and the types check would find two.
		db.addStickerList("9", "old", "Old", "old.png", "8", "8", 1);

		Robolectric.buildActivity(MainMenu.class).setup();
		String path = GeneralTools.pathImageStickerEmote;
		// Both passes run the same checks, so the second start must leave neither duplicates nor
		// missing rows.
		for (int start = 0; start < 2; start++) {
			if (start == 1) {
				Robolectric.buildActivity(MainMenu.class).setup(); // home screen again: stickers again, emoticons kept
			}
			Harness.waitFor("the stickers", () -> db.getAllStickerListWithQuery("").size() == 2
					&& db.getAllEmoticonListWithQuery("").size() == 1);

			ArrayList<HashMap<String, String>> types = db.getAllStickerTypeWithQuery("");
			assertEquals(1, types.size());
			assertEquals("1 Squares " + path + "sticker_type1.png", types.get(0).get(DatabaseHandler.STICKER_ID_TYPE) + " "
					+ types.get(0).get(DatabaseHandler.STICKER_NAME_TYPE) + " " + types.get(0).get(DatabaseHandler.STICKER_RESULT_TYPE));
			// A TreeSet sorts the rows into a fixed order, so the comparison does not depend on
			// the order the database returns them.
			TreeSet<String> stickers = new TreeSet<String>();
			for (HashMap<String, String> s : db.getAllStickerListWithQuery("")) {
				stickers.add(s.get(DatabaseHandler.STICKER_TYPE) + " " + s.get(DatabaseHandler.STICKER_CODE) + " "
						+ s.get(DatabaseHandler.STICKER_RESULT) + " " + s.get(DatabaseHandler.STICKER_WIDTH) + "x"
						+ s.get(DatabaseHandler.STICKER_HEIGHT) + "x" + s.get(DatabaseHandler.STICKER_TOT_IMG));
			}
			assertEquals("[1 sq_blue " + path + "sticker_blue.png 32x32x1, 1 sq_red " + path + "sticker_red.png 48x32x1]",
					stickers.toString());
			HashMap<String, String> emoticon = db.getAllEmoticonListWithQuery("").get(0);
			assertEquals(":) " + path + "emo_smile.png " + path + "emo_smile.png", emoticon.get(DatabaseHandler.EMOTICON_CODE) + " "
					+ emoticon.get(DatabaseHandler.EMOTICON_TITLE) + " " + emoticon.get(DatabaseHandler.EMOTICON_RESULT));
		}
	}
}
