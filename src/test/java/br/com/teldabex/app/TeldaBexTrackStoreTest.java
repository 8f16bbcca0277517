/*
 * Checks that the store reads past damaged data. Trail lines that are cut off, lack a field or are
 * blank are skipped. A state file that does not parse falls back to a default state whose point
 * count matches the valid points.
 */
package br.com.teldabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TeldaBexTrackStoreTest {
  @Test
  public void damagedLinesAndAnUnreadableStateFallBackToTheValidPoints() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    String trail = "{\"seq\":1,\"lat\":-23.5,\"lon\":-46.6,\"t\":1}\n"
      + "{\"seq\":2,\"lat\":-23.5,\"lon\":-46\n"
      + "{\"seq\":3,\"lat\":-23.5,\"t\":3}\n"
      + "\n"
      + "{\"seq\":4,\"lat\":-23.6,\"lon\":-46.6,\"t\":4}\n";
    Files.write(TeldaBexTrackStore.getFile(context).toPath(), trail.getBytes(StandardCharsets.UTF_8));
    // Only seq 1 and seq 4 have lat, lon and t. The cut-off seq 2, seq 3 without lon, and the
    // blank line are skipped.
    assertEquals(2, TeldaBexTrackStore.readPoints(context, 0).size());
    // The last seq comes from the last valid line, which is 4, not from the number of points,
    // which is 2.
    assertEquals(4, TeldaBexTrackStore.getLastSeq(context));

    Files.write(TeldaBexTrackStore.getStateFile(context).toPath(), "{\"running\":true,".getBytes(StandardCharsets.UTF_8));
    TeldaBexTrackStore.TrackState state = TeldaBexTrackStore.readState(context);
    // The cut-off state does not parse, so running falls back to false, while pointCount reflects
    // the two valid points.
    assertFalse(state.running);
    assertEquals(2, state.pointCount);
  }
}
