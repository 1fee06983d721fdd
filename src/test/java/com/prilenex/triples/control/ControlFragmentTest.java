/*
 * Robolectric tests that drive the control panel fragment opened from the MY tab's control row.
 * They compare the hex frames it sends, read through TestSupport.sentFrames, with expected strings
 * joined by f. Each UI test calls openPanel first. openPanel places the stick, signs in, taps row
 * 9 and stores the panel's view in root, which click, select and label all read. It ends by
 * clearing ShadowLog, after which sentFrames is expected to be empty. The static packing helpers
 * and payload classes are also checked directly, turning their byte arrays to hex with hex.
 */
package com.prilenex.triples.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prilenex.service.beatlight.manager.BeatlightControlManager;
import com.prilenex.triples.MainActivity;
import com.prilenex.triples.MainApplication;
import com.prilenex.triples.R;
import com.prilenex.triples.TestSupport;
import com.prilenex.triples.beatlight.DeviceConnectionDialog;
import com.prilenex.triples.my.MyFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ControlFragmentTest {
    /**
     * The zero header fields that follow the command byte, kept in three groups: four hex digits,
     * then the config byte's two, then the six byte fields' twelve. The other tests swap single
     * groups out, for example "80" or "A9" for the config byte and "0AFF10203080" for the byte
     * fields.
     */
    private static final String NO_FILTER = "0000" + "00" + "000000000000";
    /**
     * View of the ControlFragment that now fills the container. openPanel sets it and the
     * disconnect test sets it again after replacing the fragment, because every id lookup in the
     * helpers goes through it.
     */
    private View root;

    // Job: after sign-in with the stick connected, each panel control sends the frame its code builds; the mask dialog shows any colour's six RGB digits.
    @Test
    public void eachControlOfThePanelSendsItsFrame() throws Exception {
        openPanel();
        // The command byte has the slot in its high nibble and the mode in its low nibble. This
        // click sends "01" (slot 0, mode 1), and the next one sends "51" (slot 5, mode 1).
        click(R.id.radio_mode_manual_color);
        click(R.id.radio_slot05);
        click(R.id.textView_time_left);
        Dialog time = ShadowDialog.getLatestDialog();
        assertTrue(time.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        ((EditText) time.findViewById(R.id.etRangeStart)).setText("");
        // Confirming with an empty start field adds no frame to the expected list, and the same
        // dialog's fields are then filled in and confirmed again.
        time.findViewById(R.id.btnConfirm).performClick();
        ((EditText) time.findViewById(R.id.etRangeStart)).setText("1000");
        ((EditText) time.findViewById(R.id.etRangeEnd)).setText("2000");
        ((EditText) time.findViewById(R.id.etSecondRangeStart)).setText("3");
        ((EditText) time.findViewById(R.id.etSecondRangeEnd)).setText("4");
        // From here on, 1000 and 2000 appear as 03E8 and 07D0 in the start-time and end-time slots
        // of each colour frame. The second range's 3 and 4 appear in none of the expected frames.
        time.findViewById(R.id.btnConfirm).performClick();
        root.findViewById(R.id.imageView_color_slot_left).performLongClick();
        TestSupport.idleFor(100);
        // With -1 the picker is confirmed without moving any bar, and the next expected frame
        // carries FFFFFF as the start colour.
        pickerOk(-1);
        GridView grid = root.findViewById(R.id.grid_palette);
        // A tap on palette cell 2 both recolours the left slot and sends that cell's RGB as the
        // start colour.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        int pal2 = ControlFragment.colorPalettes[0][2];
        assertEquals(pal2, ((ColorDrawable) root.findViewById(R.id.imageView_color_slot_left).getBackground()).getColor());
        int pal3 = ControlFragment.colorPalettes[0][3];
        // The long click first sends cell 3's current colour, then opens the picker. Confirming
        // the picker sends a second frame with the edited colour.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(3), 3, 3);
        TestSupport.idleFor(100);
        pickerOk(0x12);
        // The second SeekBar replaces only the red byte and keeps alpha FF, since & binds tighter
        // than |. If pal3 were 0xFF3366CC, picked would be 0xFF1266CC.
        int picked = 0xFF120000 | pal3 & 0xFFFF;
        // The picker writes back into the static palette table itself, not only into the slot, so
        // later tests read the changed value.
        assertEquals(picked, ControlFragment.colorPalettes[0][3]);
        assertEquals(picked, ((ColorDrawable) grid.getChildAt(3).findViewById(R.id.imageViewDrawable).getBackground()).getColor());
        click(R.id.button_shot_down);
        click(R.id.switch_cast);
        click(R.id.button_reset_1);
        click(R.id.button_next);
        click(R.id.button_loop_on);
        // Switching loop mode on and typing 200 add no frame. The next LOOP-ON carries 200 as C8,
        // together with 02 01 in place of 01 01 01.
        click(R.id.switch_loop);
        ((EditText) root.findViewById(R.id.editText_loop)).setText("200");
        click(R.id.button_loop_on);
        click(R.id.button_loop_off);
        click(R.id.radioButton_mask_off);
        click(R.id.button_set_pixel_mask);
        Dialog mask = ShadowDialog.getLatestDialog();
        assertTrue(mask.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        mask.findViewById(R.id.p1_1).performClick();
        // Row n of the mask grid is mask byte n and column k is bit k-1. So p1_1 gives 01 in the
        // first byte and p2_8 gives 80 in the second, as in the last expected frame.
        mask.findViewById(R.id.p2_8).performClick();
        ((EditText) mask.findViewById(R.id.etColorHex)).setText("12AB34");
        mask.findViewById(R.id.btnConfirm).performClick();
        TestSupport.idleFor(100);

        // Sixteen frames, one for each click that sends. The "0F" frame's payload is compared as
        // it stands.
        assertEquals(Arrays.asList(
                f("01", NO_FILTER, "000000", "01F4", "000000", "01F4"),
                f("51", NO_FILTER, "000000", "01F4", "000000", "01F4"),
                f("51", NO_FILTER, "000000", "03E8", "000000", "07D0"),
                f("51", NO_FILTER, "FFFFFF", "03E8", "000000", "07D0"),
                f("51", NO_FILTER, rgb(pal2), "03E8", "000000", "07D0"),
                f("51", NO_FILTER, rgb(pal3), "03E8", "000000", "07D0"),
                f("51", NO_FILTER, rgb(picked), "03E8", "000000", "07D0"),
                f("0F", NO_FILTER, "424C45474F4F44425945"),
                f("F3", NO_FILTER, "FF000000000000000000"),
                f("33", NO_FILTER, "02000000000000000000"),
                f("33", NO_FILTER, "04000000000000000000"),
                f("13", NO_FILTER, "01010100000000000000"),
                f("13", NO_FILTER, "0201C800000000000000"),
                f("13", NO_FILTER, "0001C800000000000000"),
                f("23", NO_FILTER, "01000000000000000000"),
                f("23", NO_FILTER, "01", "018000000000", "12AB34")), TestSupport.sentFrames());
        // A colour with alpha 0x05 still fills the hex field with its six RGB digits only, in
        // lower case.
        ControlPixelMaskSetDialog faint = new ControlPixelMaskSetDialog(root.getContext(), new int[6], 0x0512AB34);
        faint.show();
        assertEquals("12ab34", ((EditText) faint.findViewById(R.id.etColorHex)).getText().toString());
    }

    // Guards that leaving the panel hands the stick back: a later drop greys the title bar, CANCEL on the control row's connector stays on MY, and PRESET on a panel made while the stick is off does not crash.
    @Test
    public void leavingThePanelHandsTheStickBackToTheMainScreen() throws Exception {
        MainActivity main = openPanel();
        // Leaving the panel runs before the stick is dropped, so the disconnect below reaches the
        // main screen rather than the panel.
        main.onBackPressed();
        TestSupport.idleFor(200);
        // With no bonded devices and an explicit disconnect, the master device has to read as not
        // connected.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        MainApplication.beatSyncServiceManager.disconnect();
        TestSupport.idleFor(500);
        assertFalse(MainApplication.dataManagement.getMasterDeviceInfo().isConnected());
        assertNotNull(((ImageView) main.findViewById(R.id.title_bar_device_image_view)).getColorFilter());
        tapControlRow(main);
        Dialog connector = ShadowDialog.getLatestDialog();
        connector.findViewById(R.id.btnCancel).performClick();
        TestSupport.idleFor(500);
        // Cancel must not open another dialog: the latest one is still the same connector, and it
        // is now closed.
        assertSame(connector, ShadowDialog.getLatestDialog());
        assertFalse(connector.isShowing());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MyFragment);
        // The panel is built directly while the stick is off, and root is refreshed because click
        // looks ids up in it.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, new ControlFragment()).commitNow();
        TestSupport.idleFor(500);
        root = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        click(R.id.button_preset);
        assertEquals("[03] CONTROL → [14] FOLLOW-ME", label(R.id.textview_status_065534));
    }

    // Guards the masks of the command, code and config bit packing and splitShort's big-endian low 16 bits.
    @Test
    public void headerBytesPackTheirFieldsAndTimesSplitIntoTwoBytes() {
        // Each argument keeps only its low nibble. The command's 3 (from 0x13) stays low and the
        // sub-command's F (from 0x2F) goes high, giving 0xF3.
        assertEquals((byte) 0xF3, ControlFragment.packCommand(0x13, 0x2F));
        assertEquals((byte) 0x01, ControlFragment.packCode(0x21, 8));
        // The expected byte equals the first argument, so 9 and 2 must set no bit that 0x1A does
        // not already have.
        assertEquals((byte) 0x1A, ControlFragment.packConfig(0x1A, 9, 2));
        ControlFragment.VER2_CODE code = new ControlFragment.VER2_CODE();
        code.code = 0x1FF;
        code.channel = 1;
        code.speed = 2;
        // The first byte is the low eight bits of code 0x1FF. The channel, the speed and code's
        // ninth bit share the second byte, 41.
        assertEquals("FF41", hex(code.toBytes()));
        ControlFragment.VER2_OPERATOR_EFFECT_COLOR color = new ControlFragment.VER2_OPERATOR_EFFECT_COLOR();
        color.startColor = 0xFF112233;
        color.endColor = 0x00445566;
        color.startTime = 5000;
        color.endTime = 70000;
        // The layout is start colour, start time, end colour, end time, and each colour loses its
        // alpha. 5000 becomes 1388, and 70000 keeps only its low 16 bits: 70000 − 65536 = 4464 =
        // 0x1170.
        assertEquals("1122331388445566" + "1170", hex(color.toBytes()));
    }

    // Guards the ten-byte layout of the payloads the panel tests send only with zeros or not at all (stream, animation, vibration).
    @Test
    public void operatorPayloadsLayOutTheirBytes() {
        ControlFragment.VER2_OPERATOR_STREAM_SOLID solid = new ControlFragment.VER2_OPERATOR_STREAM_SOLID();
        solid.color = 0xFF112233; solid.brightness = 100; solid.flag = 1;
        // Colour, brightness 100 as two bytes 0064, colour again, then flag as two bytes 0001.
        assertEquals("11223300641122330001", hex(solid.toBytes()));
        ControlFragment.VER2_OPERATOR_STREAM_PIXEL pixel = new ControlFragment.VER2_OPERATOR_STREAM_PIXEL();
        pixel.color1 = 0xFFAABBCC; pixel.color2 = 0x80010203; pixel.startIndex = 300; pixel.endIndex = 5; pixel.brightness = 7; pixel.flag = 1;
        // Start index 300 keeps only its low byte 2C (300 = 0x12C). color2 loses its 0x80 alpha,
        // and end index 5 and flag 1 fill the last two bytes.
        assertEquals("AABBCC2C070102030501", hex(pixel.toBytes()));
        int[] masks = {1, 2, 3, 4, 5, 255};
        ControlFragment.VER2_OPERATOR_STREAM_MASK mask = new ControlFragment.VER2_OPERATOR_STREAM_MASK();
        mask.color1 = 0xFF010101; mask.color2 = 0xFF020202; mask.maskValues = masks; mask.brightness = 9; mask.flag = 1;
        // color1, maskValues[0], brightness, color2, maskValues[1], flag. Only the first two of
        // the six masks are used.
        assertEquals("01010101090202020201", hex(mask.toBytes()));
        ControlFragment.VER2_OPERATOR_STREAM_MASK2 mask2 = new ControlFragment.VER2_OPERATOR_STREAM_MASK2();
        mask2.color1 = 0xFF010101; mask2.color2 = 0xFF020202; mask2.maskValues = masks;
        // MASK2 puts masks 0 to 3 around the two colours and leaves out masks 4 and 5 (5 and 255).
        assertEquals("01010101020202020304", hex(mask2.toBytes()));
        ControlFragment.VER2_OPERATOR_EFFECT_ANIMATION animation = new ControlFragment.VER2_OPERATOR_EFFECT_ANIMATION();
        animation.color = 0xFF010101; animation.color2 = 0xFF020202; animation.time = 1000; animation.repeat = 3; animation.pattern = 2;
        // The 1000 ms time becomes 03E8 between the two colours, followed by repeat and pattern.
        assertEquals("01010103E80202020302", hex(animation.toBytes()));
        ControlFragment.VER2_OPERATOR_CONTROL_VIB vib = new ControlFragment.VER2_OPERATOR_CONTROL_VIB();
        vib.intensity = 0x50;
        // Intensity takes the first byte and the other nine are zero.
        assertEquals("50000000000000000000", hex(vib.toBytes()));
    }

    // Guards the hex filter, the two-digit rule of the six byte fields and the config byte's spinners and switch.
    @Test
    public void byteFieldsTakeTwoHexDigitsAndSendOnceAllSixAreFull() throws Exception {
        openPanel();
        EditText[] edits = new EditText[6];
        int[] ids = {R.id.editText_00, R.id.editText_01, R.id.editText_02, R.id.editText_03, R.id.editText_04, R.id.editText_05};
        for (int i = 0; i < 6; i++) edits[i] = root.findViewById(ids[i]);
        // Non-hex input is filtered out completely, and an empty field sends nothing.
        edits[0].setText("zz");
        assertEquals("", edits[0].getText().toString());
        assertTrue(TestSupport.sentFrames().isEmpty());
        edits[0].setText("0a1");
        edits[0].append("G");
        // The field is cut to two digits and a later non-hex character is dropped. Lower case
        // stays in the field, but the frame carries 0A.
        assertEquals("0a", edits[0].getText().toString());
        edits[1].setText("FF");
        edits[2].setText("1");
        // The first frame goes out with only field 0 filled and the rest sent as 00. Field 2
        // holding a single digit adds no frame, so only two frames are counted.
        assertEquals(2, TestSupport.sentFrames().size());
        edits[2].setText("10");
        edits[3].setText("20");
        edits[4].setText("30");
        edits[5].setText("80");
        String solid = "000000" + "0000" + "000000" + "0000";
        assertEquals(Arrays.asList(f("00", "0000", "00", "0A0000000000", solid), f("00", "0000", "00", "0AFF00000000", solid),
                f("00", "0000", "00", "0AFF10000000", solid), f("00", "0000", "00", "0AFF10200000", solid),
                f("00", "0000", "00", "0AFF10203000", solid), f("00", "0000", "00", "0AFF10203080", solid)), TestSupport.sentFrames());

        // Mode 9 labels the fields in reverse order, ID[5] down to ID[0].
        select(R.id.spinner_config_mode, 9);
        assertEquals("ID[5]", label(R.id.textView_00));
        assertEquals("ID[0]", label(R.id.textView_05));
        select(R.id.spinner_trigger01, 2);
        click(R.id.switch_mix);
        // The config byte holds the mode in its low nibble; with the switch on and trigger 2 it
        // becomes 0x80 | 0x20 | 9 = 0xA9. Mix alone gives 80 (see the last test), and mode 0 with
        // the same trigger and switch gives A0.
        assertEquals(f("00", "0000", "A9", "0AFF10203080", solid), last());
        select(R.id.spinner_config_mode, 8);
        assertEquals("NUM", label(R.id.textView_00));
        assertTrue(edits[0].isEnabled());
        // Mode 8 leaves only the first field editable.
        assertFalse(edits[1].isEnabled());
        select(R.id.spinner_config_mode, 3);
        assertEquals("Y[1]", label(R.id.textView_04));
        assertTrue(edits[5].isEnabled());
        select(R.id.spinner_config_mode, 0);
        assertEquals("[0]", label(R.id.textView_00));
        assertFalse(edits[0].isEnabled());
        // Only the last frame is checked; it shows the mode nibble back at 0 while the byte fields
        // keep their values.
        assertEquals(f("00", "0000", "A0", "0AFF10203080", solid), last());
    }

    // Guards sendCurrentCommand's payload per command and sub-command (stream solid/pixel/mask/mask2, mask-set, animation, follow-me); pattern 3's timer sends from the main thread.
    @Test
    public void eachCommandSendsItsOwnPayload() throws Exception {
        openPanel();
        SeekBar brightness = root.findViewById(R.id.seekBar_brightness);
        // One DPAD_RIGHT then moves brightness by 80, which is 0050 in the solid frame's two
        // brightness bytes.
        brightness.setKeyProgressIncrement(80);
        brightness.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(f("00", NO_FILTER, "000000", "0050", "000000", "0000"), last());
        assertEquals("[00] STREAM → [00] SOLID", label(R.id.textview_status_065534));
        click(R.id.button_set_pixel_mask);
        Dialog mask = ShadowDialog.getLatestDialog();
        for (int id : new int[] {R.id.p1_2, R.id.p2_1, R.id.p3_1, R.id.p4_8, R.id.p6_8}) mask.findViewById(id).performClick();
        ((EditText) mask.findViewById(R.id.etColorHex)).setText("A1B2C3");
        // The mask bytes set here (02 01 01 80 00 80) only show up in the later frames.
        mask.findViewById(R.id.btnConfirm).performClick();
        click(R.id.radio_slot01);
        assertEquals(f("10", NO_FILTER, "000000", "0150", "000000", "0200"), last());
        click(R.id.radio_slot02);
        // The slot 2 frame is MASK-shaped: mask byte 0 (02) follows color1, brightness 50 stays,
        // and mask byte 1 (01) precedes the flag.
        assertEquals(f("20", NO_FILTER, "000000", "0250", "000000", "0100"), last());
        click(R.id.radio_slot03);
        assertEquals(f("30", NO_FILTER, "000000", "0201", "000000", "0180"), last());
        click(R.id.radio_mode_manual_color);
        click(R.id.radio_slot15);
        // p1_2→02, p2_1→01, p3_1→01, no cell in row 5→00, p4_8→80 and p6_8→80 give 020101800080,
        // followed by the dialog's colour.
        assertEquals(f("F1", NO_FILTER, "00", "020101800080", "A1B2C3"), last());
        assertEquals("[01] EFFECT-COLOR → [15] MASK-SET", label(R.id.textview_status_065534));
        click(R.id.radioButton_mode_auto_animation);
        select(R.id.spinner_pattern, 2);
        // Animation frame: time 50 as 0032, repeat 01 and pattern 02 after the two colours.
        assertEquals(f("02", NO_FILTER, "000000", "0032", "000000", "01", "02"), last());
        assertEquals("[02] EFFECT-ANIMATION → [00] ANIMATION-00 → [02] SOLID", label(R.id.textview_status_065534));
        // Records the thread of each status text change, to check that the timer started for
        // pattern 3 updates the label only on the main looper thread.
        List<Thread> statusSetters = new CopyOnWriteArrayList<>();
        ((TextView) root.findViewById(R.id.textview_status_065534)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { statusSetters.add(Thread.currentThread()); }
            @Override public void afterTextChanged(Editable s) {}
        });
        select(R.id.spinner_pattern, 3);
        String tick = f("02", NO_FILTER, rgb(ControlFragment.colorPalettes[0][0]), "0032", "000000", "01", "03");
        // Idles until the timer has sent a tick carrying palette colour 0, so at least one status
        // update has happened.
        TestSupport.idleUntil(() -> TestSupport.sentFrames().contains(tick));
        assertTrue(statusSetters.stream().allMatch(thread -> thread == Looper.getMainLooper().getThread()));
        ShadowLog.clear();
        click(R.id.button_preset);
        List<String> frames = TestSupport.sentFrames();
        // PRESET first sends the same F3 frame as the cast switch, then ends with the E3 follow-me
        // frame.
        assertEquals(f("F3", NO_FILTER, "FF000000000000000000"), frames.get(0));
        assertEquals(f("E3", "0000", "00", "AABBCCDDEE01", "464F4C4C4F572D4D4521"), last());
        assertEquals("[03] CONTROL → [14] FOLLOW-ME", label(R.id.textview_status_065534));
    }

    // Guards that a colour or mix change after a control command goes out in the checked mode and slot.
    @Test
    public void changesAfterAControlCommandKeepTheCheckedSlot() throws Exception {
        openPanel();
        click(R.id.radio_mode_manual_color);
        click(R.id.radio_slot05);
        // A control command goes out here, yet the palette tap below has to send "51" again for
        // mode 1 and slot 5.
        click(R.id.button_next);
        ShadowLog.clear();
        GridView grid = root.findViewById(R.id.grid_palette);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        String pal2 = rgb(ControlFragment.colorPalettes[0][2]);
        assertEquals(Arrays.asList(f("51", NO_FILTER, pal2, "01F4", "000000", "01F4")), TestSupport.sentFrames());
        click(R.id.button_next);
        click(R.id.switch_mix);
        assertEquals(f("51", "0000", "80", "000000000000", pal2, "01F4", "000000", "01F4"), last());
        click(R.id.radioButton_mode_auto_animation);
        click(R.id.radio_slot04);
        click(R.id.button_reset_1);
        click(R.id.imageView_color_slot_right);
        // After reset and the right slot click in animation mode, slot 4 goes out as 42. Mix 80
        // and the palette colour carry over.
        assertEquals(f("42", "0000", "80", "000000000000", pal2, "0032", "000000", "01", "00"), last());
        assertEquals("[02] EFFECT-ANIMATION → [04] ANIMATION-04 → [00] MANUAL", label(R.id.textview_status_065534));
    }

    /**
     * Fixed idle times let the sign-in, the tab switch and the stick connection finish before root
     * is read. Clearing ShadowLog makes the first click the first expected frame.
     */
    private MainActivity openPanel() throws Exception {
        TestSupport.placeStick(TestSupport.STICK_NAME, TestSupport.STICK_ADDRESS);
        MainActivity main = TestSupport.signInToMain("seed-user-1");
        main.findViewById(R.id.navigation_my).performClick();
        TestSupport.idleFor(500);
        tapControlRow(main);
        TestSupport.idleFor(1500);
        root = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        ShadowLog.clear();
        return main;
    }

    private static void tapControlRow(MainActivity main) {
        RecyclerView menu = main.findViewById(R.id.menu_recycler_view);
        // Row 9 is scrolled into view first, because findViewHolderForAdapterPosition returns null
        // for a row that has no bound holder.
        menu.scrollToPosition(9);
        TestSupport.idleFor(200);
        menu.findViewHolderForAdapterPosition(9).itemView.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DeviceConnectionDialog);
    }

    private void click(int id) {
        root.findViewById(id).performClick();
        // The 100 ms idle lets work the click posts run before the next assertion.
        TestSupport.idleFor(100);
    }

    private void select(int id, int position) {
        ((Spinner) root.findViewById(id)).setSelection(position);
        TestSupport.idleFor(100);
    }

    /**
     * With red below zero no bar is touched. Otherwise the second SeekBar in the picker's tree,
     * which the first test shows is red, is set before OK.
     */
    private void pickerOk(int red) {
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        if (red >= 0) bars(picker.getWindow().getDecorView()).get(1).setProgress(red);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleFor(100);
    }

    /**
     * Walks the tree depth-first in child order, so each bar's index follows the layout order.
     */
    private static List<SeekBar> bars(View view) {
        List<SeekBar> bars = new ArrayList<>();
        if (view instanceof SeekBar) bars.add((SeekBar) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) bars.addAll(bars(((ViewGroup) view).getChildAt(i)));
        return bars;
    }

    private String label(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String last() {
        List<String> frames = TestSupport.sentFrames();
        // Throws IndexOutOfBoundsException when no frame has been sent yet.
        return frames.get(frames.size() - 1);
    }

    private static String f(String... parts) {
        // Plain joining without separators; the groups only make the expected frames readable.
        return String.join("", parts);
    }

    private static String rgb(int color) {
        // Drops the alpha and pads to six upper-case digits, so 0xFF0000AB gives "0000AB".
        return String.format("%06X", color & 0xFFFFFF);
    }

    private static String hex(byte[] bytes) {
        return BeatlightControlManager.byteArrayToHexString(bytes);
    }
}
