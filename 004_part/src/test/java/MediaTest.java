/*
 * Exercises the audio and video media paths end to end against the sample files that SampleContent
 * writes. Sound is checked at three levels: a coded block decoding back to its samples, the
 * stream's mu-law output, and a hotspot sound played through LoaderThread with its listener calls
 * timed. The mute test drives an AudioMixer channel by hand. Video frames are read straight from a
 * VideoDataSource, then a clip is played inside a loaded tour. Damaged or foreign files must be
 * refused with fixed messages or reported with listener code 5, and every test shares one
 * ShowViewerTest helper that is closed after it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import sun.audio.AudioPlayer;

public class MediaTest {

    ShowViewerTest viewers = new ShowViewerTest();

    @BeforeClass
    public static void writeSamples() throws Exception {
        // Runs once per class, before any test reads a sample such as media/sound.3dv or
        // media/clip.rbv.
        SampleContent.writeAll();
    }

    @After
    public void close() {
        viewers.close();
    }

    static URL media(String name) throws Exception {
        // Resolves the name under SampleContent.DIR/media, the same folder that the tour's Media
        // URL parameter points at.
        return new File(SampleContent.DIR, "media/" + name).toURI().toURL();
    }

    @Test
    public void soundDecodesToTheSamplesItWasMadeFrom() throws Exception {
        short[] tone = SampleContent.tone();
        // Round trip: SampleContent codes the 1000-sample tone with bit-plane offset 3, and
        // decoding those bytes must give back every sample exactly.
        assertArrayEquals(tone, new ShortBlockDecoder().decode(SampleContent.soundBlock(tone), tone.length));
        // the stream hands them on as mu-law, at half their level
        AudioDataSource source = new AudioDataSource(media("sound.3dv"), 1);
        source.open();
        MuLawAudioStream stream = new MuLawAudioStream(source);
        byte[] out = new byte[tone.length];
        // Waits for the source to finish loading before the read, so the read is expected to fill
        // all 1000 bytes in one call rather than return short.
        source.join();
        assertEquals(out.length, stream.read(out, 0, out.length));
        for (int i = 0; i < tone.length; i++)
            assertEquals("sample " + i, MuLawAudioStream.linearToMuLaw(tone[i] >> 1), out[i]);
        stream.close();
    }

    @Test
    public void soundPlaysToItsEndAndMuteSilencesIt() throws Exception {
        // a hotspot sound, as the playing tour starts it
        viewers.startLoaded("<param name=\"Skin File URL\" value=\"skin.txt\">").player.playButton.mousePressed(null);
        // A Vector, so that the listener calls from the loading thread and the checks in this
        // thread see the same list.
        Vector<String> events = new Vector<>();
        LoaderListener listener = new LoaderListener() {
            public void onBegin(MuLawAudioStream s) { events.add("begin"); }
            // This listener takes onUpdate as the sign that the sound has ended, and it is the
            // only callback that the wait below looks for.
            public void onUpdate(MuLawAudioStream s) { events.add("end"); }
            public void onCancel(MuLawAudioStream s) { }
            public void onEnd(MuLawAudioStream s) { }
        };
        long start = System.currentTimeMillis();
        LoaderThread.playSound(1, new SoundResource("sound.3dv"), listener, null);
        ShowViewerTest.waitFor("sound ended", () -> events.contains("end"));
        // eight blocks of 1000 samples at 8 kHz last a second
        assertTrue(System.currentTimeMillis() - start >= 900);
        assertEquals("begin", events.get(0));

        AudioMixer mixer = new AudioMixer();
        mixer.addChannel(0, null, null, null);
        MuLawAudioStream channel = mixer.getChannel(0);
        // Detaches the channel from the shared AudioPlayer, so this test reads the channel's bytes
        // itself and nothing else drains them.
        AudioPlayer.player.stop(channel);
        short[] tone = new short[254];
        for (int i = 0; i < tone.length; i++)
            tone[i] = (short) (8000 * Math.sin(i / 3.0));
        byte[] out = new byte[254];
        mixer.writeSamples(0, tone);
        channel.read(out, 0, out.length);
        // An 8000-amplitude sine is mostly far from silence, so fewer than 50 of the 254 bytes may
        // read as silent.
        assertTrue(countSilent(out) < 50);
        mixer.setMuted(true);
        mixer.writeSamples(0, tone);
        channel.read(out, 0, out.length);
        // Once the mixer is muted, every byte written must come out as the silent value.
        assertEquals(out.length, countSilent(out));
    }

    /**
     * Counts the bytes equal to 127, which is the value these checks take as silence.
     */
    static int countSilent(byte[] samples) {
        int silent = 0;
        for (byte b : samples)
            if (b == 127)
                silent++;
        return silent;
    }

    @Test
    public void badOrTruncatedSoundIsReported() throws Exception {
        // The magic "3DX" differs from "3DV" only in its last letter, so the header check alone
        // has to reject the file.
        SampleContent.write("media/bad.3dv", SampleContent.sound("3DX", 2, false));
        try {
            new AudioDataSource(media("bad.3dv"), 1).open();
            fail("opened");
        } catch (IOException e) {
            assertEquals("Audio format not correct", e.getMessage());
        }
        // Declares 4 blocks but writes only 3, so the reader meets the end of the data while it
        // still expects a block.
        SampleContent.write("media/short.3dv", SampleContent.sound("3DV", 4, true));
        Vector<Integer> codes = new Vector<>();
        AudioDataSource source = new AudioDataSource(media("short.3dv"), 1);
        source.listener = (loader, code, message) -> codes.add(code);
        source.open();
        source.join();
        // Code 5 must be the last thing reported, after the earlier blocks have loaded.
        assertEquals(5, (int) codes.lastElement());
        // The source must either be finished or still hold a block that it has already read.
        assertTrue(source.isFinished() || source.nextBlock() != null);
    }

    @Test
    public void videoFramesDecodeAndTheItemPlaysToItsEnd() throws Exception {
        VideoDataSource source = new VideoDataSource(media("clip.rbv"), 1);
        source.open();
        assertEquals(32, source.getVideoWidth());
        int frames = 0;
        for (ImageData frame; (frame = (ImageData) source.nextFrame()) != null; frames++) {
            // Frames are stamped 200 ms apart, so frame 3 carries count 600.
            assertEquals(frames * 200, frame.count);
            for (int pixel : frame.pixels)
                assertEquals(0x808080, pixel & 0xffffff);
        }
        assertEquals(5, frames);

        TourPlayer player = viewers.startLoaded("<param name=\"Skin File URL\" value=\"skin.txt\">"
                + "<param name=\"Loop\" value=\"no\">").player;
        // Choice.select does not fire an ItemEvent, so the event is built and passed to the player
        // by hand to make the selection take effect.
        player.mediaCombo.select(3);
        player.itemStateChanged(new java.awt.event.ItemEvent(player.mediaCombo, 0, null, java.awt.event.ItemEvent.SELECTED));
        player.playButton.mousePressed(null);
        ShowViewerTest.waitFor("playing the clip", () -> player.viewer.getComponentByName("VideoViewer", false).isVisible());
        // a second later the clip has ended and the tour goes on to the slide show
        ShowViewerTest.waitFor("clip ended", () -> player.mediaCombo.getSelectedIndex() == 4);
    }

    @Test
    public void truncatedOrForeignVideoIsRefused() throws Exception {
        // Four bytes of a different container tag, far short of the RBV header.
        SampleContent.write("media/bad.rbv", "RIFF".getBytes());
        try {
            new VideoDataSource(media("bad.rbv"), 1).open();
            fail("opened");
        } catch (IOException e) {
            assertEquals("Video format not correct", e.getMessage());
        }
        byte[] clip = SampleContent.video(5);
        // Each frame takes 4 + 4 + 2 + 1024 = 1034 bytes, so cutting the last 500 bytes damages
        // only the fifth frame, and four frames remain readable.
        SampleContent.write("media/short.rbv", java.util.Arrays.copyOf(clip, clip.length - 500));
        Vector<Integer> codes = new Vector<>();
        VideoDataSource source = new VideoDataSource(media("short.rbv"), 1);
        source.listener = (loader, code, message) -> codes.add(code);
        source.open();
        int frames = 0;
        while (source.nextFrame() != null)
            frames++;
        assertEquals(4, frames);
        assertTrue(codes.contains(5));
    }
}
