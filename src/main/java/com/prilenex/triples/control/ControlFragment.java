/*
 * Builds fixed-size command frames from a panel of Android controls and sends them as hex strings
 * to the application's service manager. Every widget listener updates shared fields and the
 * objects cmd, config and filter, then calls sendCurrentCommand, which picks a payload object by
 * cmd.command and cmd.subCommand and hands it to one of the send methods. Each send method packs
 * 20 bytes: byte 0 holds the command nibbles, bytes 1–2 the code, byte 3 the config, bytes 4–9 the
 * filter and bytes 10–19 the payload. Colours come from two slots, a 32-cell palette read from
 * bitmaps, or a colour picker, and a Timer can step through the palette for one animation pattern.
 * Calls must come in lifecycle order: onAttach stores the host activity, onCreateView makes the
 * Timer, and onStart registers with the service, wires the views, restores state and loads the
 * palette.
 */
package com.prilenex.triples.control;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.caladbolg.ColorPicker;
import com.caladbolg.utils.ColorUtils;
import com.prilenex.service.BeatSyncServiceInterface;
import com.prilenex.service.BeatSyncServiceManager;
import com.prilenex.service.beatlight.classmodels.BeatlightInfo;
import com.prilenex.service.beatlight.manager.BeatlightControlManager;
import com.prilenex.service.utils.LogHelper;
import com.prilenex.triples.MainActivity;
import com.prilenex.triples.MainApplication;
import com.prilenex.triples.R;
import com.prilenex.triples.adapter.ColorPaletteViewAdapter;
import com.prilenex.triples.utils.DataConversionUtil;
import com.prilenex.triples.utils.InputFilterMinMaxUtil;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the colour picker's callback, the service's status listener and the activity's
 * back-press handler, so picker results, service events and back presses all arrive at this one
 * object.
 */
public class ControlFragment extends Fragment
        implements ColorPicker.ColorPickerCallback, BeatSyncServiceInterface,
        MainActivity.OnBackPressedListener
{
    private static final String TAG = "[ControlFragment]";
    private static final boolean LOG_TO_FILE = false;
    /**
     * Bundle key for the colour of the view last targeted by the picker, written in
     * onSaveInstanceState and read back in restoreState.
     */
    private static final String SAVED_STATE_BACKGROUND_COLOR = "com.prilenex.beatcon.control.SAVED_STATE_BACKGROUND_COLOR";

    /**
     * Status-line names indexed by cmd.command, which packCommand limits to four bits, hence
     * sixteen entries; sendCurrentCommand reads it only for commands 0, 1, 2, 3 and 15.
     */
    private final String[] mainLabels = {
            "[00] " + "STREAM"
            , "[01] " + "EFFECT-COLOR"
            , "[02] " + "EFFECT-ANIMATION"
            , "[03] " + "CONTROL"
            , "[04]"
            , "[05]"
            , "[06]"
            , "[07]"
            , "[08]"
            , "[09]"
            , "[10]"
            , "[11]"
            , "[12]"
            , "[13]"
            , "[14]"
            ,"[15] " + "SYSTEM"
    };

    /**
     * Second part of the status line when cmd.command is 0, indexed by manualSlot from the sixteen
     * slot buttons; sendCurrentCommand builds frames only for entries 0 to 3, so slots 4 to 15
     * update the status text and send nothing.
     */
    private final String[] solidLabels = {
            "[00] " + "SOLID"
            , "[01] " + "PIXEL"
            , "[02] " + "MASK"
            , "[03] " + "MASK2"
            , "[04]"
            , "[05]"
            , "[06]"
            , "[07]"
            , "[08]"
            , "[09]"
            , "[10]"
            , "[11]"
            , "[12]"
            , "[13]"
            , "[14]"
            ,"[15]"
    };

    /**
     * Sub-command names for command 1, indexed by colorSlot. Entry 15 is handled apart:
     * sendCurrentCommand sends the pixel-mask payload for it, and every other slot, named or not,
     * sends the two-colour effect payload.
     */
    private final String[] effectColorLabels = {
            "[00] " + "STAY"
            , "[01] " + "STROBE"
            , "[02] " + "DIM"
            , "[03] " + "DIM-UP"
            , "[04] " + "DIM-DOWN"
            , "[05] " + "FADE"
            , "[06] " + "FADE AUTO"
            , "[07] " + "AURORA"
            , "[08] " + "CANDLE"
            , "[09] " + "RAINBOW"
            , "[10]"
            , "[11]"
            , "[12]"
            , "[13]"
            , "[14]"
            ,"[15] " + "MASK-SET"
    };

    /**
     * Sub-command names for command 2, indexed by animationSlot; every slot from 0 to 15 sends the
     * same animation payload, the slot reaching the frame only through the high nibble of byte 0.
     */
    private final String[] animationLabels = {
            "[00] " + "ANIMATION-00"
            , "[01] " + "ANIMATION-01"
            , "[02] " + "ANIMATION-02"
            , "[03] " + "ANIMATION-03"
            , "[04] " + "ANIMATION-04"
            , "[05] " + "ANIMATION-05"
            , "[06] " + "ANIMATION-06"
            , "[07] " + "ANIMATION-07"
            , "[08] " + "ANIMATION-08"
            , "[09] " + "ANIMATION-09"
            , "[10] " + "ANIMATION-10"
            , "[11] " + "ANIMATION-11"
            , "[12] " + "ANIMATION-12"
            , "[13] " + "ANIMATION-13"
            , "[14] " + "ANIMATION-14"
            ,"[15] " + "ANIMATION-15"
    };

    /**
     * Third part of the status line for command 2, indexed by patternIndex; with four entries, the
     * pattern spinner may offer at most four items or the lookup in sendCurrentCommand throws.
     */
    private final String[] animationModeLabels = {
            "[00] " + "MANUAL"
            , "[01] " + "AUTO"
            , "[02] " + "SOLID"
            , "[03] " + "PIXEL"
    };

    /**
     * Sub-command names for command 3. Sub-command 1 is set by the loop buttons, 2 by the
     * pixel-option buttons, 3 by NEXT and RESET, 14 by the preset button and 15 by the cast
     * switch.
     */
    private final String[] controlLabels = {
            "[00] " + "VIB"
            , "[01] " + "SOUND"
            , "[02] " + "PIXEL_MASK"
            , "[03]"
            , "[04]"
            , "[05]"
            , "[06]"
            , "[07]"
            , "[08]"
            , "[09]"
            , "[10]"
            , "[11]"
            , "[12]"
            , "[13]"
            , "[14] " + "FOLLOW-ME"
            ,"[15] " + "CAST"
    };

    /**
     * Sub-command names for command 15, which only the shot-down button selects, always with
     * sub-command 0.
     */
    private final String[] shotDownLabels = {
            "[00] " + "SHOT-DOWN"
            , "[01]"
            , "[02]"
            , "[03]"
            , "[04]"
            , "[05]"
            , "[06]"
            , "[07]"
            , "[08]"
            , "[09]"
            , "[10]"
            , "[11]"
            , "[12]"
            , "[13]"
            , "[14]"
            ,"[15]"
    };

    /**
     * Cell captions "1" to "32", made once in setupPalette and reused by every adapter
     * selectPalette builds.
     */
    private String[] paletteLabels;

    /**
     * Background drawable for each of the 32 palette cells.
     */
    private int[] paletteIcons;

    /**
     * Colours of the shown palette. After selectPalette this is the same array object as one row
     * of colorPalettes, so writes through either are seen by both; the frame timer reads its
     * colours from here.
     */
    private int[] paletteColors;

    private ColorPaletteViewAdapter paletteAdapter;

    MainActivity activity;
    private Context context;
    private GridView paletteGrid;
    private Spinner paletteSpinner;
    private ColorPicker colorPicker;
    /**
     * Task currently scheduled on frameTimer, or null when none is; stopFrameTimer cancels it and
     * clears the reference.
     */
    TimerTask frameTask;
    /**
     * Upper bound in milliseconds for the two time seek bars while the colour effect (command 1)
     * is shown.
     */
    private int maxColorTime = 5000;
    /**
     * Start and end times in milliseconds for each of the 16 colour-effect slots, indexed
     * [colorSlot][0 or 1]. sendCurrentCommand copies the pair for the current slot into timeValues
     * and the payload, so these arrays hold the stored settings.
     */
    private int[][] colorTimes = {
              {500, 500}
            , {500, 500}
            , {500, 500}
            , {500, 500}
            , {500, 500}
            , {500, 500}
            , {500, 500}
            , {500, 500}
            , {500, 500}
            , {500, 500}
            , {500, 500}
            , {500, 500}
            , {500, 500}
            , {500, 500}
            , {500, 500}
            , {500, 500}
    };
    /**
     * Upper bound in milliseconds for the time seek bars while the animation effect (command 2) is
     * shown.
     */
    private int maxAnimationTime = 1000;
    /**
     * Per-slot animation times, indexed [animationSlot][0 or 1]; only the first of each pair goes
     * into the animation payload, the second is kept for the seek bar and timeValues.
     */
    private int[][] animationTimes = {
              {50, 50}
            , {50, 50}
            , {50, 50}
            , {50, 50}
            , {50, 50}
            , {50, 50}
            , {50, 50}
            , {50, 50}
            , {50, 50}
            , {50, 50}
            , {50, 50}
            , {50, 50}
            , {50, 50}
            , {50, 50}
            , {50, 50}
            , {50, 50}
    };
    private Button loopOnButton;
    private Bundle savedState;
    private RadioGroup modeGroup;
    private TextView statusText;
    private RadioGroup slotGroup;
    /**
     * Chooses where a picked colour goes: 0 writes it to palette cell paletteItem and the selected
     * slot, 1 writes it to slot selectedSide only. Set by the palette and slot handlers just
     * before the picker opens.
     */
    private int pressMode = 0;
    private ImageView[] slotHighlights;
    private ImageView[] colorSlots;
    private TextView[] colorLabels;
    private SeekBar[] valueSeekBars;
    private TextView[] valueLabels;
    private TextView[] timeLabels;
    /**
     * Colour the target view had when the picker opened; onCancel puts it back.
     */
    private int previousColor;
    /**
     * Last colour taken from a palette cell, slot or the picker; onSaveInstanceState stores it
     * when selectedImage has no plain colour background.
     */
    private int pickedColor;
    /**
     * View whose background the picker callbacks repaint: a palette cell or one of the two colour
     * slots. restoreState points it at the left slot, so it holds a view from start-up on.
     */
    private ImageView selectedImage = null;
    /**
     * 0 for the left colour slot, 1 for the right; indexes colorSlots, colorLabels and slotColors
     * when a palette or picked colour is applied.
     */
    private int selectedSide = 0;
    private int paletteIndex = 0;
    private int paletteItem = 0;
    private int[] modeIds;
    private RadioButton[] modeButtons;
    private int[] slotIds;
    private RadioButton[] slotButtons;
    private Spinner patternSpinner;
    private RadioGroup pixelOptionGroup;
    private RadioButton[] pixelOptionButtons;
    private Button maskSetButton;
    private Switch mixSwitch;
    private SeekBar brightnessSeekBar;
    private TextView brightnessText;
    private Spinner triggerSpinner;
    private Spinner configSpinner;
    private EditText[] byteEdits;
    private TextView[] byteLabels;
    private Button presetButton;
    private Switch loopSwitch;
    private EditText loopEdit;
    private EditText repeatEdit;
    private Button loopOffButton;
    private Switch versionSwitch;
    private Switch castSwitch;
    private Button resetButton;
    private Button nextButton;
    private Button shotDownButton;
    /**
     * Sound payload mode byte: 0 after LOOP OFF, 1 after LOOP ON with the loop switch off, 2 after
     * LOOP ON with it on.
     */
    private int loopMode = 0;
    /**
     * Sound payload threshold byte, parsed from the repeat field; keeps its last value while that
     * field is empty.
     */
    private int repeatCount = 1;
    /**
     * Sound payload gain byte, parsed from the loop field.
     */
    private int loopCount = 1;
    /**
     * Shared header for byte 0; every listener that wants a frame sets command and subCommand here
     * before calling sendCurrentCommand, which dispatches on both.
     */
    private VER2_CMD cmd;
    /**
     * Source of frame bytes 1 and 2; nothing in this class assigns its fields, so they keep their
     * zero defaults.
     */
    private VER2_CODE code;
    /**
     * Source of config byte 3: mode from the config spinner, slot from the trigger spinner, flag
     * from the mix switch.
     */
    private VER2_CONFIG config;
    /**
     * Six values copied into bytes 4 to 9 of every frame; filled from the six hex fields once all
     * of them hold two digits.
     */
    private VER2_FILTER filter;
    private VER2_OPERATOR_STREAM_SOLID solidOperator;
    private VER2_OPERATOR_STREAM_PIXEL pixelOperator;
    private VER2_OPERATOR_STREAM_MASK maskOperator;
    private VER2_OPERATOR_STREAM_MASK2 mask2Operator;
    private VER2_OPERATOR_EFFECT_COLOR colorOperator;
    private VER2_OPERATOR_EFFECT_ANIMATION animationOperator;
    private VER2_OPERATOR_CONTROL_VIB vibOperator;
    private VER2_OPERATOR_CONTROL_SOUND soundOperator;
    private VER2_OPERATOR_CONTROL_PIXEL_MASK pixelMaskOperator;
    private VER2_OPERATOR_CONTROL_CAST castOperator;
    private VER2_CMD_SUB_CONTROL_BUTTON buttonOperator;
    private VER2_OPERATOR_CONTROL_FOLLOW_ME followMeOperator;
    private VER2_OPERATOR_SYSTEM_BLE_SHOTDOWN shotDownOperator;
    /**
     * Slot remembered for each of the three modes, so switching modes in the radio group brings
     * back the slot last used in that mode.
     */
    private int manualSlot = 0;
    private int colorSlot = 0;
    private int animationSlot = 0;
    private int subCommand = 0;
    private int shotDownFlag = 0;
    private int patternIndex = 0;
    private int pixelOption = 0;
    /**
     * Mask values handed by reference to the mask, mask2 and pixel-mask payloads at send time; the
     * pixel-mask dialog replaces the whole array.
     */
    private int[] pixelMask = {0, 0, 0, 0, 0, 0};
    /**
     * Colour for the pixel-mask payload, set only by the pixel-mask dialog.
     */
    private int pixelMaskColor = Color.BLACK;
    /**
     * Left and right slot colours as sent: index 0 is the first colour of every colour-bearing
     * payload, index 1 the second. The frame timer overwrites index 0 with palette colours.
     */
    private int[] slotColors = {Color.BLACK, Color.BLACK};
    /**
     * Mirror of the two seek-bar times in milliseconds; sendCurrentCommand reloads it from
     * colorTimes or animationTimes for the current slot whenever it sends a colour or animation
     * frame.
     */
    private int[] timeValues = {500, 500};
    /**
     * Counts shown under the slots. Index 0 is the animation repeat byte and the stream PIXEL
     * start index, index 1 the PIXEL end index; with the defaults 1 and 2 a PIXEL frame carries 1
     * at byte 13 and 2 at byte 18.
     */
    private int[] timeRepeats = {1, 2};
    /**
     * Brightness seek-bar value, sent as the stream brightness byte and as the vibration
     * intensity; only its low eight bits survive the byte cast.
     */
    private int brightness = 0;
    /**
     * Cast payload state byte: 0xFF while the cast switch is on, 0x00 while it is off.
     */
    private int castValue = 0;
    ControlPixelMaskSetDialog pixelMaskDialog;
    ControlTimeSetDialog timeSetDialog;
    private String deviceId = new String();
    private String deviceAddress = new String();
    /**
     * One Timer per view: created in onCreateView and cancelled in onDestroyView. A cancelled
     * Timer throws on new schedules, so startFrameTimer may run only while the view exists.
     */
    Timer frameTimer;
    boolean frameTimerRunning = false;
    int frameIndex = 0;
    /**
     * Ten palettes of 32 colours, static so every instance of the fragment shares them;
     * loadPaletteBitmaps refills all ten from bitmap pixels each time the fragment starts.
     */
    static int[][] colorPalettes = new int[10][32];
    /**
     * Built with the bounds "0" and "255" and applied to the loop and repeat fields, whose values
     * end up in single payload bytes.
     */
    private InputFilterMinMaxUtil byteRangeFilter = new InputFilterMinMaxUtil("0", "255");
    /**
     * Lets only hexadecimal digits be typed or pasted into the six filter fields.
     */
    InputFilter hexFilter  = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source,
                                   int start, int end, Spanned dest, int dstart,
                                   int dend)
        {
            Pattern hexPattern = Pattern.compile("^[a-fA-F0-9]+$");
            Matcher matcher  = hexPattern.matcher(source);

            // A failed match replaces the whole insertion with nothing; a deletion arrives as an
            // empty source, which also fails the match, and returning "" for it still lets the
            // deletion through.
            if (!matcher.matches())
            {
                return "";
            }

            // null keeps the source as typed.
            return null;
        }
    };

    /**
     * Used by androidx to recreate the fragment; onStart registers it with the service.
     */
    public ControlFragment()
    {
        this(null);
    }

    /**
     * Creates the header, config, filter and one payload object per frame type up front, so every
     * send method has its objects before any view exists; the view arrays are sized here and
     * filled by the setup methods called from onStart.
     */
    public ControlFragment(BeatSyncServiceManager beatSyncServiceManager)
    {
        cmd = new VER2_CMD();
        code = new VER2_CODE();
        config = new VER2_CONFIG();
        filter = new VER2_FILTER();
        solidOperator = new VER2_OPERATOR_STREAM_SOLID();
        pixelOperator = new VER2_OPERATOR_STREAM_PIXEL();
        maskOperator = new VER2_OPERATOR_STREAM_MASK();
        mask2Operator = new VER2_OPERATOR_STREAM_MASK2();
        colorOperator = new VER2_OPERATOR_EFFECT_COLOR();
        animationOperator = new VER2_OPERATOR_EFFECT_ANIMATION();
        vibOperator =  new VER2_OPERATOR_CONTROL_VIB();
        soundOperator =  new VER2_OPERATOR_CONTROL_SOUND();
        pixelMaskOperator =  new VER2_OPERATOR_CONTROL_PIXEL_MASK();
        buttonOperator = new VER2_CMD_SUB_CONTROL_BUTTON();
        followMeOperator = new VER2_OPERATOR_CONTROL_FOLLOW_ME();
        castOperator =  new VER2_OPERATOR_CONTROL_CAST();
        shotDownOperator =  new VER2_OPERATOR_SYSTEM_BLE_SHOTDOWN();
        // Three mode buttons map to commands 0, 1 and 2 by their index in this array.
        modeIds = new int[3];
        modeButtons = new RadioButton[modeIds.length];
        // Sixteen slot buttons, one per four-bit sub-command value.
        slotIds = new int[16];
        slotButtons = new RadioButton[slotIds.length];
        pixelOptionButtons = new RadioButton[2];
        // Six hex fields, one per filter byte in frame bytes 4 to 9.
        byteEdits = new EditText[6];
        byteLabels = new TextView[6];
        slotHighlights = new ImageView[2];
        colorSlots = new ImageView[2];
        colorLabels = new TextView[2];
        valueSeekBars = new SeekBar[2];
        valueLabels = new TextView[2];
        timeLabels = new TextView[2];

        // Registering here routes service callbacks to this fragment from construction; onStart
        // registers again through MainApplication's manager.
        if (beatSyncServiceManager != null
        )
        {
            LogHelper.log(LOG_TO_FILE, TAG, "FragmentControl", "OK");
            beatSyncServiceManager.setServiceInterface(this);
        }
    }

    /**
     * Opens the pixel-mask dialog on the current mask and colour. When it confirms, the new values
     * replace the fields and a frame goes out with whatever command is current, which need not be
     * a mask command.
     */
    private void showPixelMaskDialog()
    {
        pixelMaskDialog = new ControlPixelMaskSetDialog(context,
                pixelMask, pixelMaskColor);
        // Dims the panel behind the dialog while it is shown.
        pixelMaskDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        pixelMaskDialog.setListener(new ControlPixelMaskSetDialog.ControlPixelMaskSetDialogListener()
        {
            @Override
            public void onPixelMaskSet(int[] values, int color)
            {
                pixelMask = values;
                pixelMaskColor = color;
                sendCurrentCommand();
            }
        });

        pixelMaskDialog.show();
    }

    private void showTimeSetDialog()
    {
        // The dialog takes and returns strings, so the two times and two repeat counts are
        // converted on the way in and parsed on the way out.
        String[] timeSet = {String.valueOf(timeValues[0]), String.valueOf(timeValues[1])};
        String[] repeatSet = {String.valueOf(timeRepeats[0]), String.valueOf(timeRepeats[1])};
        timeSetDialog = new ControlTimeSetDialog(context, timeSet, repeatSet);
        timeSetDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        timeSetDialog.setListener(new ControlTimeSetDialog.ControlTimeSetDialogListener()
        {
            @Override
            public void onTimeSet(String[] timeSet, String[] repeatSet)
            {
                // The dialog hands on only filled fields, each a whole number from 0 to 5000.
                int time1 = Integer.parseInt(timeSet[0]);
                int time2 = Integer.parseInt(timeSet[1]);
                int repeat1 = Integer.parseInt(repeatSet[0]);
                int repeat2 = Integer.parseInt(repeatSet[1]);

                valueLabels[0].setText(timeSet[0]);
                valueLabels[1].setText(timeSet[1]);
                timeLabels[0].setText(repeatSet[0]);
                timeLabels[1].setText(repeatSet[1]);

                // Times are stored per slot only for the colour and animation effects; for any
                // other command only timeValues and timeRepeats change.
                switch (cmd.command)
                {
                    case 1:
                        colorTimes[colorSlot][0] = time1;
                        colorTimes[colorSlot][1] = time2;
                        break;

                    case 2:
                        animationTimes[animationSlot][0] = time1;
                        animationTimes[animationSlot][1] = time2;
                        break;

                    default:
                        break;
                }
                timeValues[0] = time1;
                timeValues[1] = time2;
                timeRepeats[0] = repeat1;
                timeRepeats[1] = repeat2;
                // refreshControls runs before the send: when a control or system command is active
                // it restores the mode and slot from the radio groups, so the frame that follows
                // is a stream, colour or animation frame.
                refreshControls();
                sendCurrentCommand();
            }
        });

        timeSetDialog.show();
    }

    /**
     * Restarts the palette sweep at colour 0: any scheduled task is cancelled, then a new one runs
     * every 50 ms after a 100 ms delay. Frames go out only while command 2 is active and
     * patternIndex is 3; with both true from the start, the 32nd frame leaves at about 100 + 31 ×
     * 50 = 1650 ms. With animation slot 3 but another pattern, the index still advances to 32
     * without sending.
     */
    private void startFrameTimer() {
        stopFrameTimer();

        if (frameTimerRunning)
            return;

        frameTimerRunning = true;
        // Every restart begins again at palette colour 0.
        frameIndex = 0;
        frameTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // Timer tasks run on the Timer's background thread; the step is posted to the UI
                // thread because it touches widgets and the fields the listeners also change.
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Steps through the 32 palette colours while the pixel animation pattern is active
                        if (cmd.command == 2 &&
                                (animationSlot == 3 || patternIndex == 3) &&
                                frameIndex < 32)
                        {
                            if (patternIndex == 3)
                            {
                                // At frameIndex n the frame carries paletteColors[n] as the first
                                // colour and n + 1 as the repeat byte; for example n = 4 sends
                                // paletteColors[4] with repeat 5.
                                timeRepeats[0] = frameIndex + 1;
                                slotColors[0] = paletteColors[frameIndex];
                                sendCurrentCommand();
                            }
                            frameIndex++;
                        }

                        // After all 32 colours the task cancels itself; while the condition above
                        // fails the index does not move and the task keeps ticking.
                        if (frameIndex >= 32) stopFrameTimer();
                    }
                });
            }
        };
        // The task ticks on the Timer's own thread and posts each step to the UI thread, where
        // sendCurrentCommand sets the status text.
        frameTimer.schedule(frameTask, 100, 50);
    }

    /**
     * Cancels and forgets the current task if there is one; the Timer itself stays usable for the
     * next start.
     */
    private void stopFrameTimer() {
        if (frameTask != null) {
            frameTimerRunning = false;
            frameTask.cancel();
            frameTask = null;
        }
    }

    /**
     * Only does work when cmd.command is above 2, after a control or system command: it sets the
     * command back to the index of the checked mode button, resets the pattern spinner and seek
     * bars for that mode, and takes the sub-command from the checked slot button. For commands 0
     * to 2 it changes nothing, so callers run it before every send.
     */
    private void refreshControls()
    {
        if (cmd.command > 2)
        {
            // If no mode button matches the checked id, cmd.command keeps its control value and
            // neither switch below matches it.
            for (int i = 0; i < modeIds.length; i++)
            {
                if (modeIds[i] == modeGroup.getCheckedRadioButtonId())
                {
                    cmd.command = i;
                }
            }
            switch (cmd.command)
            {
                case 0:
                    cmd.subCommand = manualSlot;
                    patternSpinner.setEnabled(false);
                    for (int k = 0; k < 2; k++)
                    {
                        valueSeekBars[k].setEnabled(false);
                    }
                    // Checking a slot button that was not checked yet also fires the slot group's
                    // listener, which sends a frame of its own.
                    slotButtons[cmd.subCommand].setChecked(true);
                    break;

                case 1:
                    cmd.subCommand = colorSlot;
                    patternSpinner.setEnabled(false);
                    for (int k = 0; k < 2; k++)
                    {
                        valueSeekBars[k].setEnabled(true);
                        valueSeekBars[k].setMax(maxColorTime);
                        valueSeekBars[k].setProgress(colorTimes[cmd.subCommand][k]);
                        valueLabels[k].setText(getString(R.string.format_0d_msec, colorTimes[cmd.subCommand][k]));
                    }
                    slotButtons[cmd.subCommand].setChecked(true);
                    break;

                case 2:
                    cmd.subCommand = animationSlot;
                    patternSpinner.setEnabled(true);
                    for (int k = 0; k < 2; k++)
                    {
                        valueSeekBars[k].setEnabled(true);
                        valueSeekBars[k].setMax(maxAnimationTime);
                        valueSeekBars[k].setProgress(animationTimes[cmd.subCommand][k]);
                        valueLabels[k].setText(getString(R.string.format_0d_msec, animationTimes[cmd.subCommand][k]));
                    }
                    slotButtons[cmd.subCommand].setChecked(true);
                    break;

                default:
                    break;
            }

            // The checked slot button wins over the remembered slot of the restored mode and
            // becomes its new remembered slot.
            for (int i = 0; i < slotIds.length; i++)
            {
                if (slotIds[i] == slotGroup.getCheckedRadioButtonId())
                {
                    switch (cmd.command)
                    {
                        case 1:
                            colorSlot = i;
                            cmd.subCommand = i;
                            break;

                        case 2:
                            animationSlot = i;
                            cmd.subCommand = i;
                            break;

                        case 0:
                            manualSlot = i;
                            cmd.subCommand = i;
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the 32-cell grid with black cells, then fills it from the bitmaps and wires tap, long
     * press and palette choice. Runs after setupViews and restoreState, because the handlers write
     * into colorSlots and open the picker restoreState creates.
     */
    private void setupPalette()
    {
        paletteLabels = new String[32];
        paletteIcons = new int[32];
        paletteColors = new int[32];
        for (int i = 0; i < 32; i++)
        {
            paletteLabels[i] = Integer.toString(i + 1);
            paletteIcons[i] = R.drawable.background;
            paletteColors[i] = Color.BLACK;
        }
        paletteAdapter = new ColorPaletteViewAdapter(activity, 32,
                paletteLabels, paletteIcons, paletteColors);
        paletteGrid = activity.findViewById(R.id.grid_palette);
        paletteGrid.setAdapter(paletteAdapter);
        // Replaces the black placeholders: loadPaletteBitmaps fills colorPalettes and shows
        // palette 0.
        loadPaletteBitmaps();
        paletteGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView parent, View v, int position, long id)
            {
                pressMode = 0;
                // Get the tapped item.
                selectedImage = v.findViewById(R.id.imageViewDrawable);
                // Get the background color of the tapped item.
                Drawable background = selectedImage.getBackground();
                // A tap copies the cell's colour into the selected slot through setPaletteColor,
                // which also sends a frame; cells whose background is not a plain colour are
                // ignored.
                if (background instanceof ColorDrawable)
                {
                    pickedColor = ((ColorDrawable) background).getColor();
                    paletteItem = position;
                    setPaletteColor(paletteIndex, paletteItem, pickedColor);
                }
            }
        });
        paletteGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView parent, View v, int position, long id)
            {
                pressMode = 0;
                // Get the tapped item.
                selectedImage = v.findViewById(R.id.imageViewDrawable);
                // Get the background color of the tapped item.
                Drawable background = selectedImage.getBackground();
                if (background instanceof ColorDrawable)
                {
                    pickedColor = ((ColorDrawable) background).getColor();
                    previousColor = pickedColor;
                    // The picker opens on white rather than black when the cell is black.
                    if (pickedColor == Color.BLACK)
                    {
                        colorPicker.setColor(Color.WHITE);
                    }
                    else
                    {
                        colorPicker.setColor(pickedColor);
                    }
                    paletteItem = position;
                    setPaletteColor(paletteIndex, paletteItem, pickedColor);
                }
                // The picker opens even when the cell has no plain colour; pickedColor,
                // previousColor and paletteItem then keep their earlier values.
                colorPicker.show(activity.getSupportFragmentManager(), "ColorPicker");
                return true;
            }
        });
        paletteSpinner = activity.findViewById(R.id.spinner_color_palette);
        // Choosing another palette swaps the grid's colours and restarts the palette sweep.
        paletteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                paletteIndex = position;
                selectPalette(paletteIndex);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

    }

    /**
     * Stores the chosen pattern. Pattern 3 starts the palette sweep, which sends its own frames;
     * every other pattern sends one frame at once.
     */
    private void setupPatternSpinner()
    {
        patternSpinner = activity.findViewById(R.id.spinner_pattern);

        patternSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                patternIndex = position;
                refreshControls();
                if (patternIndex == 3)
                {
                    startFrameTimer();
                }
                else
                {
                    sendCurrentCommand();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
    }

    /**
     * Selects command 15 with sub-command 0 and sends the fixed shot-down payload;
     * sendCurrentCommand then replaces the status text set here with its own.
     */
    private void setupShotDownButton()
    {
        shotDownButton = activity.findViewById(R.id.button_shot_down);
        shotDownButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                statusText.setText("SHOT DOWN");
                cmd.command = 15;
                shotDownFlag = 0;
                cmd.subCommand = 0;
                sendCurrentCommand();
            }
        });
    }

    private void setupNextButton()
    {
        nextButton = activity.findViewById(R.id.button_next);
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                statusText.setText("BUTTON NEXT");
                cmd.command = 3;
                subCommand = 3;
                cmd.subCommand = 3;
                // A fresh button payload with 4 in its first byte and 0 in its second.
                buttonOperator = new VER2_CMD_SUB_CONTROL_BUTTON(4);
                sendCurrentCommand();
            }
        });
    }

    private void setupResetButton()
    {
        resetButton = activity.findViewById(R.id.button_reset_1);
        resetButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                statusText.setText("BUTTON RESET");
                cmd.command = 3;
                subCommand = 3;
                cmd.subCommand = 3;
                // Same control sub-command 3 as NEXT, with 2 as the payload's first byte.
                buttonOperator = new VER2_CMD_SUB_CONTROL_BUTTON(2);
                sendCurrentCommand();
            }
        });
    }

    /**
     * Each toggle sets the cast state and sends control sub-command 15 at once, also when the
     * preset button turns the switch on.
     */
    private void setupCastSwitch()
    {
        castSwitch = activity.findViewById(R.id.switch_cast);
        castSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    castSwitch.setText("CAST ON");
                    castValue = 0xFF;
                }
                else
                {
                    castSwitch.setText("CAST OFF");
                    castValue = 0x00;
                }
                cmd.command = 3;
                subCommand = 15;
                cmd.subCommand = 15;
                sendCurrentCommand();
            }
        });
    }

    /**
     * Finds and wires every control. The status line is found first because the listeners wired
     * below write to it through sendCurrentCommand.
     */
    private void setupViews()
    {
        statusText = activity.findViewById(R.id.textview_status_065534);
        statusText.setText(mainLabels[cmd.command] + " → " + effectColorLabels[colorSlot]);

        setupModeGroup();
        setupSlotGroup();
        setupPatternSpinner();
        setupPixelOptions();
        setupMaskSetButton();

        setupMixSwitch();
        setupTriggerSpinner();
        setupBrightnessSeekBar();
        setupByteEdits();
        setupConfigSpinner();
        setupColorSlots();
        setupValueSeekBars();
        setupTimeLabels();
        setupLoopControls();
        setupCastSwitch();
        setupResetButton();
        setupNextButton();
        setupPresetButton();
        setupShotDownButton();
        setupVersionSwitch();
    }

    /**
     * Sets config.mode from the spinner position and relabels the six hex fields to match;
     * positions above 10 keep the previous labels and enabled states. The new mode goes out at
     * once in byte 3 of a frame for the current command.
     */
    private void setupConfigSpinner()
    {
        configSpinner = activity.findViewById(R.id.spinner_config_mode);

        configSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                config.mode = position;
                switch (config.mode)
                {
                    // Mode 0 locks all six fields and shows their plain indices.
                    case 0:
                        for (int i = 0; i < 6; i++)
                        {
                            byteEdits[i].setEnabled(false);
                        }
                        for (int i = 0; i < 6; i++)
                        {
                            byteLabels[i].setText("[" + i + "]");
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        for (int i = 0; i < 6; i++)
                        {
                            byteEdits[i].setEnabled(true);
                        }
                        byteLabels[0].setText("BCP");
                        byteLabels[1].setText("X[0]");
                        byteLabels[2].setText("X[1]");
                        byteLabels[3].setText("Y[0]");
                        byteLabels[4].setText("Y[1]");
                        byteLabels[5].setText("L");
                        break;
                    // Mode 8 uses only the first field.
                    case 8:
                        byteEdits[0].setEnabled(true);
                        for (int i = 1; i < 6; i++)
                        {
                            byteEdits[i].setEnabled(false);
                        }
                        byteLabels[0].setText("NUM");
                        byteLabels[1].setText("");
                        byteLabels[2].setText("");
                        byteLabels[3].setText("");
                        byteLabels[4].setText("");
                        byteLabels[5].setText("");
                        break;
                    // Modes 9 and 10 label the fields in reverse, field 0 as ID[5] and field 5 as
                    // ID[0]; the preset button writes the first address group into field 0.
                    case 9:
                    case 10:
                        for (int i = 0; i < 6; i++)
                        {
                            byteEdits[i].setEnabled(true);
                        }
                        byteLabels[0].setText("ID[5]");
                        byteLabels[1].setText("ID[4]");
                        byteLabels[2].setText("ID[3]");
                        byteLabels[3].setText("ID[2]");
                        byteLabels[4].setText("ID[1]");
                        byteLabels[5].setText("ID[0]");
                        break;
                }
                sendCurrentCommand();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
    }

    /**
     * Binds the six hex fields and their labels. Each field takes at most two hex digits, and an
     * edit updates the filter only once all six hold exactly two.
     */
    private void setupByteEdits()
    {
        byteEdits[0] = activity.findViewById(R.id.editText_00);
        byteEdits[1] = activity.findViewById(R.id.editText_01);
        byteEdits[2] = activity.findViewById(R.id.editText_02);
        byteEdits[3] = activity.findViewById(R.id.editText_03);
        byteEdits[4] = activity.findViewById(R.id.editText_04);
        byteEdits[5] = activity.findViewById(R.id.editText_05);
        byteLabels[0] = activity.findViewById(R.id.textView_00);
        byteLabels[1] = activity.findViewById(R.id.textView_01);
        byteLabels[2] = activity.findViewById(R.id.textView_02);
        byteLabels[3] = activity.findViewById(R.id.textView_03);
        byteLabels[4] = activity.findViewById(R.id.textView_04);
        byteLabels[5] = activity.findViewById(R.id.textView_05);
        for (int n = 0; n < 6; n++)
        {
            byteEdits[n].setFilters(new InputFilter[]{hexFilter, new InputFilter.LengthFilter(2)});
            byteEdits[n].addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence hexString, int start, int before, int count)
                {
                    LogHelper.log(LOG_TO_FILE, TAG, "onTextChanged", "[" + start + "] [" + before + "] [" + count + "]");

                    // Any field shorter than two digits stops the update, so half-typed values
                    // never reach the filter or a frame.
                    for (int n = 0; n < 6; n++)
                    {
                        if (byteEdits[n].getText().toString().length() != 2)
                        {
                            return;
                        }
                    }
                    for (int n = 0; n < 6; n++)
                    {
                        if (byteEdits[n].length() != 0)
                        {
                            byte[] bytes = DataConversionUtil.hexStringToByteArray(byteEdits[n].getText().toString());
                            if (bytes == null || bytes.length == 0)
                            {
                                filter.values[n] = 0;
                                byteEdits[n].setText("00");
                            }
                            else
                            {
                                // The signed byte is stored as an int, so "FF" gives -1;
                                // VER2_FILTER casts it back to 0xFF when packing.
                                filter.values[n] = bytes[0];
                            }
                        }
                        else
                        {
                            filter.values[n] = 0;
                            byteEdits[n].setText("00");
                        }
                    }
                    // Sends with whatever command is current, so the new filter travels in that
                    // command's frame.
                    sendCurrentCommand();
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                }
            });
        }
    }

    /**
     * Turns casting on, copies the connected device's address into the six filter fields and sends
     * control sub-command 14. Each setText runs the hex-field watcher, which can send a frame with
     * the command current at that moment, so the sub-command 14 frame comes last of several.
     */
    private void setupPresetButton()
    {
        presetButton = activity.findViewById(R.id.button_preset);
        presetButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // If the switch was off, its listener sends a cast frame here, before the address
                // is copied.
                castSwitch.setChecked(true);
                // Each two-digit group of the colon-separated address fills one filter byte; the
                // fields are left as they are while deviceAddress holds no address.
                for (int n = 0; n < 6 && deviceAddress.length() >= 17; n++)
                {
                    // Expects deviceAddress in the form "AA:BB:CC:DD:EE:FF": group n starts at n * 3.
                    // Example: n = 2 reads characters 6 and 7. The string stays empty unless the
                    // service was connected at start.
                    byteEdits[n].setText(deviceAddress.substring(n * 3, n * 3 + 2));
                }
                cmd.command = 3;
                subCommand = 14;
                cmd.subCommand = 14;
                sendCurrentCommand();
            }
        });
    }

    /**
     * Maps the checked mode button to cmd.command 0, 1 or 2, restores that mode's remembered slot,
     * sets the seek bars to that mode's range and stored times, and sends a frame.
     */
    private void setupModeGroup()
    {
        modeGroup = activity.findViewById(R.id.radioGroup_mode);
        modeIds[0] = R.id.radio_mode_stream;
        modeIds[1] = R.id.radio_mode_manual_color;
        modeIds[2] = R.id.radioButton_mode_auto_animation;

        for (int i = 0; i < modeIds.length; i++)
        {
            modeButtons[i] = activity.findViewById(modeIds[i]);
        }

        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                for (int i = 0; i < modeIds.length; i++)
                {
                    if (modeIds[i] == checkedId)
                    {
                        cmd.command = i;
                    }
                }
                switch (cmd.command)
                {
                    // In the stream mode the pattern spinner and both time seek bars are disabled;
                    // the slot alone chooses the payload.
                    case 0:
                        cmd.subCommand = manualSlot;
                        patternSpinner.setEnabled(false);
                        for (int k = 0; k < 2; k++)
                        {
                            valueSeekBars[k].setEnabled(false);
                        }
                        // Checking the remembered slot button can itself fire the slot listener
                        // and a second send.
                        slotButtons[cmd.subCommand].setChecked(true);
                        break;

                    case 1:
                        cmd.subCommand = colorSlot;
                        patternSpinner.setEnabled(false);
                        for (int k = 0; k < 2; k++)
                        {
                            valueSeekBars[k].setEnabled(true);
                            valueSeekBars[k].setMax(maxColorTime);
                            valueSeekBars[k].setProgress(colorTimes[cmd.subCommand][k]);
                            valueLabels[k].setText(getString(R.string.format_0d_msec, colorTimes[cmd.subCommand][k]));
                        }
                        slotButtons[cmd.subCommand].setChecked(true);
                        break;

                    case 2:
                        cmd.subCommand = animationSlot;
                        patternSpinner.setEnabled(true);
                        for (int k = 0; k < 2; k++)
                        {
                            valueSeekBars[k].setEnabled(true);
                            valueSeekBars[k].setMax(maxAnimationTime);
                            valueSeekBars[k].setProgress(animationTimes[cmd.subCommand][k]);
                            valueLabels[k].setText(getString(R.string.format_0d_msec, animationTimes[cmd.subCommand][k]));
                        }
                        slotButtons[cmd.subCommand].setChecked(true);
                        break;

                    default:
                        break;
                }

                sendCurrentCommand();
            }
        });
    }

    /**
     * Wires the two colour slots. A tap makes a slot the target and sends its colour; a long press
     * opens the picker with pressMode 1, so the picked colour goes to that slot only.
     */
    private void setupColorSlots()
    {
        slotHighlights[0] = activity.findViewById(R.id.imageView_highlight_left);
        colorSlots[0] = activity.findViewById(R.id.imageView_color_slot_left);
        colorLabels[0] = activity.findViewById(R.id.textView_color_left);
        colorSlots[0].setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // selectSlot moves the highlight and makes this slot the target for later palette
                // taps.
                selectSlot(0);
                // Get the background color of the slot.
                // The cast assumes the slot's background is a plain colour; any other drawable
                // throws here.
                slotColors[0] = ((ColorDrawable) colorSlots[0].getBackground()).getColor();
                refreshControls();
                sendCurrentCommand();
            }
        });
        colorSlots[0].setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // Set before the picker opens so onPickColor and onCancel act on the slot rather
                // than a palette cell.
                pressMode = 1;
                selectSlot(0);
                // Get the tapped item.
                selectedImage = v.findViewById(R.id.imageView_color_slot_left);
                // Get the background color of the tapped item.
                Drawable background = selectedImage.getBackground();
                if (background instanceof ColorDrawable)
                {
                    pickedColor = ((ColorDrawable) background).getColor();
                    previousColor = pickedColor;
                    // A black slot opens the picker on white instead.
                    if (pickedColor == Color.BLACK)
                    {
                        colorPicker.setColor(Color.WHITE);
                    }
                    else
                    {
                        colorPicker.setColor(pickedColor);
                    }
                }
                colorPicker.show(activity.getSupportFragmentManager(), "ColorPicker");

                return true;
            }
        });

        slotHighlights[1] = activity.findViewById(R.id.imageView_highlight_right);
        colorSlots[1] = activity.findViewById(R.id.imageView_color_slot_right);
        colorLabels[1] = activity.findViewById(R.id.textView_color_right);
        colorSlots[1].setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectSlot(1);
                // Get the background color of the slot.
                slotColors[1] = ((ColorDrawable) colorSlots[1].getBackground()).getColor();
                refreshControls();
                sendCurrentCommand();
            }
        });
        colorSlots[1].setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                pressMode = 1;
                selectSlot(1);
                // Get the tapped item.
                selectedImage = v.findViewById(R.id.imageView_color_slot_right);
                // Get the background color of the tapped item.
                Drawable background = selectedImage.getBackground();
                if (background instanceof ColorDrawable)
                {
                    pickedColor = ((ColorDrawable) background).getColor();
                    previousColor = pickedColor;
                    if (pickedColor == Color.BLACK)
                    {
                        colorPicker.setColor(Color.WHITE);
                    }
                    else
                    {
                        colorPicker.setColor(pickedColor);
                    }
                }
                colorPicker.show(activity.getSupportFragmentManager(), "ColorPicker");

                return true;
            }
        });
    }

    /**
     * The labels show the two repeat counts; a tap on either opens the time dialog.
     */
    private void setupTimeLabels()
    {
        timeLabels[0] = activity.findViewById(R.id.textView_time_left);
        timeLabels[0].setText(getString(R.string.format_0d_times, timeRepeats[0]));
        timeLabels[0].setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showTimeSetDialog();
            }
        });
        timeLabels[1] = activity.findViewById(R.id.textView_time_right);
        timeLabels[1].setText(getString(R.string.format_0d_times, timeRepeats[1]));
        timeLabels[1].setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showTimeSetDialog();
            }
        });
    }

    /**
     * The seek bars start with the colour-effect range and the default times; the mode listener
     * and refreshControls reset range and position on each mode change.
     */
    private void setupValueSeekBars()
    {
        valueLabels[0] = activity.findViewById(R.id.textView_value_left);
        valueSeekBars[0] = activity.findViewById(R.id.seekBar_value_left);
        valueSeekBars[0].setMax(maxColorTime);
        valueSeekBars[0].setProgress(timeValues[0]);
        valueLabels[0].setText(getString(R.string.format_0d_msec, timeValues[0]));
        valueLabels[0].setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showTimeSetDialog();
            }
        });
        valueSeekBars[0].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags count; setProgress calls from refreshControls and the mode
                // listener report fromUser false and so do not loop back into a send.
                if (fromUser)
                {
                    valueLabels[0].setText(getString(R.string.format_0d_msec, progress));
                    // The new time is kept per slot only in the colour and animation modes;
                    // sendCurrentCommand reloads timeValues from those arrays before packing.
                    switch (cmd.command)
                    {
                        case 1:
                            colorTimes[colorSlot][0] = progress;
                            break;
                        case 2:
                            animationTimes[animationSlot][0] = progress;
                            break;
                    }
                    timeValues[0] = progress;
                    refreshControls();
                    sendCurrentCommand();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });

        valueLabels[1] = activity.findViewById(R.id.textView_value_right);
        valueSeekBars[1] = activity.findViewById(R.id.seekBar_value_right);
        valueSeekBars[1].setMax(maxColorTime);
        valueSeekBars[1].setProgress(timeValues[1]);
        valueLabels[1].setText(getString(R.string.format_0d_msec, timeValues[1]));
        valueLabels[1].setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showTimeSetDialog();
            }
        });
        valueSeekBars[1].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser)
                {
                    valueLabels[1].setText(getString(R.string.format_0d_msec, progress));
                    switch (cmd.command)
                    {
                        case 1:
                            colorTimes[colorSlot][1] = progress;
                            break;
                        case 2:
                            animationTimes[animationSlot][1] = progress;
                            break;
                    }
                    timeValues[1] = progress;
                    refreshControls();
                    sendCurrentCommand();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });
    }

    /**
     * The two pixel-option buttons set the pixel-mask mode byte, 0 for the first and 1 for the
     * second, and send control sub-command 2 at once.
     */
    private void setupPixelOptions()
    {
        pixelOptionGroup = activity.findViewById(R.id.radioGroup_pixel_mask);
        pixelOptionButtons[0] = activity.findViewById(R.id.radioButton_mask_on);
        pixelOptionButtons[1] = activity.findViewById(R.id.radioButton_mask_off);

        pixelOptionButtons[0].setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pixelOption = 0;
                subCommand = 2;
                cmd.command = 3;
                cmd.subCommand = subCommand;
                sendCurrentCommand();
            }
        });

        pixelOptionButtons[1].setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pixelOption = 1;
                subCommand = 2;
                cmd.command = 3;
                cmd.subCommand = subCommand;
                sendCurrentCommand();
            }
        });
    }

    /**
     * The mask button only opens the pixel-mask dialog; the frame goes out when the dialog reports
     * new values.
     */
    private void setupMaskSetButton()
    {
        maskSetButton = activity.findViewById(R.id.button_set_pixel_mask);
        maskSetButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPixelMaskDialog();
            }
        });
    }

    /**
     * Only relabels the switch; no frame is sent and the frame layout does not depend on it.
     */
    private void setupVersionSwitch()
    {
        versionSwitch = activity.findViewById(R.id.switch_version);
        versionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    versionSwitch.setText("VER1");
                }
                else
                {
                    versionSwitch.setText("VER2");
                }
            }
        });
    }

    /**
     * Keeps the low 16 bits of number, high byte first. Example: 500 is 0x01F4 and gives {0x01,
     * 0xF4}; 70000 is 0x11170 and gives {0x11, 0x70}, the higher bits being dropped.
     */
    private static byte[] splitShort(int number)
    {
        byte[] result = new byte[2];
        result[0] = (byte) ((number & 0xFF00) >> 8); // high byte of the lower 16 bits
        result[1] = (byte) (number & 0xFF);
        return result;
    }

    /**
     * The loop and repeat fields feed the sound payload but send nothing when edited; their values
     * go out at the next LOOP ON or LOOP OFF press.
     */
    private void setupLoopControls()
    {
        loopSwitch = activity.findViewById(R.id.switch_loop);
        loopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    loopSwitch.setText("LOOP ON");
                    loopEdit.setEnabled(true);
                }
                else
                {
                    loopSwitch.setText("LOOP OFF");
                    loopEdit.setEnabled(false);
                }
            }
        });
        loopEdit = activity.findViewById(R.id.editText_loop);
        // byteRangeFilter with its bounds "0" and "255", plus a three-character limit, so parseInt
        // below gets at most three digits.
        loopEdit.setFilters(new InputFilter[]{byteRangeFilter, new InputFilter.LengthFilter(3)});
        loopEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence hexString, int start, int before, int count)
            {
                LogHelper.log(LOG_TO_FILE, TAG, "onTextChanged", "[" + start + "] [" + before + "] [" + count + "]");

                String result = loopEdit.getText().toString();
                // Clearing the field leaves loopCount at its last value.
                if (result.length() > 0)
                {
                    loopCount = Integer.parseInt(result);
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        // Starts disabled; only turning the loop switch on enables it.
        loopEdit.setEnabled(false);

        repeatEdit = activity.findViewById(R.id.editText_repeat);
        repeatEdit.setFilters(new InputFilter[]{byteRangeFilter, new InputFilter.LengthFilter(3)});
        repeatEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence hexString, int start, int before, int count)
            {
                LogHelper.log(LOG_TO_FILE, TAG, "onTextChanged", "[" + start + "] [" + before + "] [" + count + "]");

                String result = repeatEdit.getText().toString();
                if (result.length() > 0)
                {
                    repeatCount = Integer.parseInt(result);
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        loopOnButton = activity.findViewById(R.id.button_loop_on);
        loopOnButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // LOOP ON sends mode 2 when the loop switch is on and 1 when it is off, both as
                // control sub-command 1.
                if (loopSwitch.isChecked())
                {
                    loopMode = 2;
                }
                else
                {
                    loopMode = 1;
                }
                cmd.command = 3;
                subCommand = 1;
                cmd.subCommand = subCommand;
                sendCurrentCommand();
            }
        });

        loopOffButton = activity.findViewById(R.id.button_loop_off);
        loopOffButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // LOOP OFF sends mode 0 with the current threshold and gain.
                loopMode = 0;
                cmd.command = 3;
                subCommand = 1;
                cmd.subCommand = subCommand;
                sendCurrentCommand();
            }
        });
    }

    /**
     * Records the checked slot as the remembered slot of the current mode and sends a frame.
     */
    private void setupSlotGroup()
    {
        slotGroup = activity.findViewById(R.id.radioGroup_slot);
        slotIds[0] = R.id.radio_slot00;
        slotIds[1] = R.id.radio_slot01;
        slotIds[2] = R.id.radio_slot02;
        slotIds[3] = R.id.radio_slot03;
        slotIds[4] = R.id.radio_slot04;
        slotIds[5] = R.id.radio_slot05;
        slotIds[6] = R.id.radio_slot06;
        slotIds[7] = R.id.radio_slot07;
        slotIds[8] = R.id.radio_slot08;
        slotIds[9] = R.id.radio_slot09;
        slotIds[10] = R.id.radio_slot10;
        slotIds[11] = R.id.radio_slot11;
        slotIds[12] = R.id.radio_slot12;
        slotIds[13] = R.id.radio_slot13;
        slotIds[14] = R.id.radio_slot14;
        slotIds[15] = R.id.radio_slot15;

        for (int i = 0; i < slotIds.length; i++)
        {
            slotButtons[i] = activity.findViewById(slotIds[i]);
        }

        slotGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Runs first so that, after a control command, cmd.command is back to a mode
                // before the slot is stored against it.
                refreshControls();
                for (int i = 0; i < slotIds.length; i++)
                {
                    if (slotIds[i] == checkedId)
                    {
                        switch (cmd.command)
                        {
                            case 1:
                                colorSlot = i;
                                cmd.subCommand = colorSlot;
                                break;

                            case 2:
                                animationSlot = i;
                                cmd.subCommand = animationSlot;
                                break;

                            case 0:
                                manualSlot = i;
                                cmd.subCommand = manualSlot;
                                break;
                        }
                    }
                }
                sendCurrentCommand();
            }
        });
    }

    /**
     * The trigger spinner position becomes config.slot; packConfig keeps three bits, so a position
     * of 8 would be sent as 0.
     */
    private void setupTriggerSpinner()
    {
        triggerSpinner = activity.findViewById(R.id.spinner_trigger01);

        triggerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                config.slot = position;
                sendCurrentCommand();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
    }

    /**
     * User drags set the shared brightness value, show it as a percentage and send a frame for the
     * current command.
     */
    private void setupBrightnessSeekBar()
    {
        brightnessText = activity.findViewById(R.id.textView_brightness);
        brightnessSeekBar = activity.findViewById(R.id.seekBar_brightness);
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser)
                {
                    brightness = progress;
                    brightnessText.setText(getString(R.string.format_0d_percentage, progress));
                    sendCurrentCommand();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });
    }

    /**
     * Sets or clears bit 7 of the config byte and sends.
     */
    private void setupMixSwitch()
    {
        mixSwitch = activity.findViewById(R.id.switch_mix);
        mixSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    config.flag = 1;
                    mixSwitch.setText("MIX");
                }
                else
                {
                    config.flag = 0;
                    mixSwitch.setText("SINGLE");
                }
                refreshControls();
                sendCurrentCommand();
            }
        });
    }

    /**
     * Command in the low nibble, sub-command in the high nibble. Example: command 3 with
     * sub-command 14 gives 0x03 | 0xE0 = 0xE3; command 1 with sub-command 15 gives 0xF1.
     */
    static byte packCommand(int command, int subCommand)
    {
        return (byte) ((command & 0x0F) | (subCommand & 0x0F) << 4);
    }

    /**
     * Channel in bits 0–4, speed in bits 5–7. Example: channel 3 with speed 2 gives 0x03 | 0x40 =
     * 0x43; out-of-range values are masked, so channel 33 becomes 1.
     */
    static byte packCode(int channel, int speed)
    {
        return (byte) ((channel & 0x1F) | (speed & 0x07) << 5);
    }

    /**
     * Mode in bits 0–3, slot in bits 4–6, flag in bit 7. Example: mode 9, slot 2, flag 1 gives
     * 0x09 | 0x20 | 0x80 = 0xA9.
     */
    static byte packConfig(int mode, int slot, int flag)
    {
        return (byte) ((mode & 0x0F) | ((slot & 0x07) << 4) | ((flag & 0x01) << 7));
    }

    /**
     * Frame with the sound payload: mode, threshold and gain bytes, then seven zeros.
     */
    public void sendSoundCommand(VER2_CMD command, VER2_CODE code, VER2_CONFIG config, VER2_FILTER filter, VER2_OPERATOR_CONTROL_SOUND operator)
    {
        byte[] frameData = new byte[20];
        frameData[0] = command.toByte();
        System.arraycopy(code.toBytes(), 0, frameData, 1, 2);
        frameData[3] = config.toByte();
        // Copies filter.values.length bytes; with six values the filter ends at byte 9, just where
        // the payload begins.
        System.arraycopy(filter.toBytes(), 0, frameData, 4, filter.values.length);
        // The payload's toBytes must return at least ten bytes or arraycopy throws; each payload
        // in this class returns exactly ten.
        System.arraycopy(operator.toBytes(), 0, frameData, 10, 10);
        String hexString = BeatlightControlManager.byteArrayToHexString(frameData);
        // sendToService drops the frame when no manager exists or it is not connected, but the
        // frame is logged either way.
        sendToService(hexString);
        LogHelper.log(LOG_TO_FILE, TAG, "VER2_Send_Control_Sound", hexString);
    }

    /**
     * Frame with the vibration payload: the intensity byte, taken from brightness, then nine
     * zeros.
     */
    public void sendVibCommand(VER2_CMD command, VER2_CODE code, VER2_CONFIG config, VER2_FILTER filter, VER2_OPERATOR_CONTROL_VIB operator)
    {
        byte[] frameData = new byte[20];
        frameData[0] = command.toByte();
        System.arraycopy(code.toBytes(), 0, frameData, 1, 2);
        frameData[3] = config.toByte();
        System.arraycopy(filter.toBytes(), 0, frameData, 4, filter.values.length);
        System.arraycopy(operator.toBytes(), 0, frameData, 10, 10);
        String hexString = BeatlightControlManager.byteArrayToHexString(frameData);
        sendToService(hexString);
        LogHelper.log(LOG_TO_FILE, TAG, "VER2_Send_Control_Vib", hexString);
    }

    /**
     * Frame with the animation payload built from the slot colours, the first time, the repeat
     * count and the pattern.
     */
    public void sendAnimationCommand(VER2_CMD command, VER2_CODE code, VER2_CONFIG config, VER2_FILTER filter, VER2_OPERATOR_EFFECT_ANIMATION operator)
    {
        byte[] frameData = new byte[20];
        frameData[0] = command.toByte();
        System.arraycopy(code.toBytes(), 0, frameData, 1, 2);
        frameData[3] = config.toByte();
        System.arraycopy(filter.toBytes(), 0, frameData, 4, filter.values.length);
        System.arraycopy(operator.toBytes(), 0, frameData, 10, 10);
        String hexString = BeatlightControlManager.byteArrayToHexString(frameData);
        sendToService(hexString);
        LogHelper.log(LOG_TO_FILE, TAG, "VER2_Send_Effect_Animation", hexString);
    }

    /**
     * Frame with the colour-effect payload: two RGB colours, each followed by its time in two
     * bytes.
     */
    public void sendColorCommand(VER2_CMD command, VER2_CODE code, VER2_CONFIG config, VER2_FILTER filter, VER2_OPERATOR_EFFECT_COLOR operator)
    {
        byte[] frameData = new byte[20];
        frameData[0] = command.toByte();
        System.arraycopy(code.toBytes(), 0, frameData, 1, 2);
        frameData[3] = config.toByte();
        System.arraycopy(filter.toBytes(), 0, frameData, 4, filter.values.length);
        System.arraycopy(operator.toBytes(), 0, frameData, 10, 10);
        String hexString = BeatlightControlManager.byteArrayToHexString(frameData);
        sendToService(hexString);
        LogHelper.log(LOG_TO_FILE, TAG, "VER2_Send_Effect_Color", hexString);
    }

    /**
     * Frame with the stream mask payload, which carries only the first two mask values.
     */
    public void sendStreamMaskCommand(VER2_CMD command, VER2_CODE code, VER2_CONFIG config, VER2_FILTER filter, VER2_OPERATOR_STREAM_MASK operator)
    {
        byte[] frameData = new byte[20];
        frameData[0] = command.toByte();
        System.arraycopy(code.toBytes(), 0, frameData, 1, 2);
        frameData[3] = config.toByte();
        System.arraycopy(filter.toBytes(), 0, frameData, 4, filter.values.length);
        System.arraycopy(operator.toBytes(), 0, frameData, 10, 10);
        String hexString = BeatlightControlManager.byteArrayToHexString(frameData);
        sendToService(hexString);
        LogHelper.log(LOG_TO_FILE, TAG, "VER2_Send_Stream_Mask", hexString);
    }

    /**
     * Single dispatch point for every listener: sets the status line from the label tables, copies
     * the current fields into the payload object for cmd.command and cmd.subCommand, and sends it.
     * Combinations without a case still update the status text but send nothing, and commands 4 to
     * 14 do neither.
     */
    void sendCurrentCommand()
    {
        String mainLabel = new String();
        String subLabel = new String();
        String separator = " → ";

        switch (cmd.command)
        {
            case 0:

                mainLabel = mainLabels[cmd.command];
                subLabel = solidLabels[cmd.subCommand];
                statusText.setText(mainLabel + separator + subLabel);
                switch (cmd.subCommand)
                {
                    // SOLID: one colour and the brightness; the flag byte is always sent as 0.
                    case 0:
                        solidOperator.color = slotColors[0];
                        solidOperator.brightness = brightness;
                        solidOperator.flag = 0;
                        sendStreamSolidCommand(cmd, code, config, filter, solidOperator);
                        break;

                    // PIXEL: both slot colours, with the two repeat counts as start and end index.
                    case 1:
                        pixelOperator.color1 = slotColors[0];
                        pixelOperator.color2 = slotColors[1];
                        pixelOperator.startIndex = timeRepeats[0];
                        pixelOperator.endIndex = timeRepeats[1];
                        pixelOperator.brightness = brightness;
                        pixelOperator.flag = 0;
                        sendStreamPixelCommand(cmd, code, config, filter, pixelOperator);
                        break;

                    // MASK: both slot colours with the first two mask values and the brightness.
                    case 2:
                        maskOperator.color1 = slotColors[0];
                        maskOperator.color2 = slotColors[1];
                        maskOperator.maskValues = pixelMask;
                        maskOperator.brightness = brightness;
                        maskOperator.flag = 0;
                        sendStreamMaskCommand(cmd, code, config, filter, maskOperator);
                        break;

                    // MASK2: both slot colours with four mask values and no brightness.
                    case 3:
                        mask2Operator.color1 = slotColors[0];
                        mask2Operator.color2 = slotColors[1];
                        mask2Operator.maskValues = pixelMask;
                        sendStreamMask2Command(cmd, code, config, filter, mask2Operator);
                        break;

                    default:
                        break;
                }
                break;
                
            case 1:

                mainLabel = mainLabels[cmd.command];
                subLabel = effectColorLabels[cmd.subCommand];
                statusText.setText(mainLabel + separator + subLabel);
                // Colour slot 15 sends the pixel-mask payload under the colour-effect header byte
                // 0xF1.
                if (cmd.subCommand == 15)
                {
                    pixelMaskOperator.mode = pixelOption;
                    pixelMaskOperator.maskValues = pixelMask;
                    pixelMaskOperator.color = pixelMaskColor;
                    sendPixelMaskCommand(cmd, code, config, filter, pixelMaskOperator);
                }
                else
                {
                    colorOperator.startColor = slotColors[0];
                    colorOperator.endColor = slotColors[1];
                    // The stored per-slot times overwrite timeValues here, so the mirror matches
                    // the frame just sent. Example: slot 2 holding {500, 1200} sends 0x01F4 and
                    // 0x04B0.
                    colorOperator.startTime = timeValues[0] = colorTimes[colorSlot][0];
                    colorOperator.endTime = timeValues[1] = colorTimes[colorSlot][1];
                    sendColorCommand(cmd, code, config, filter, colorOperator);
                }
                break;

            case 2:
                mainLabel = mainLabels[cmd.command];
                subLabel = animationLabels[cmd.subCommand];
                String modeLabel = animationModeLabels[patternIndex];
                statusText.setText(mainLabel + separator + subLabel + separator + modeLabel);
                animationOperator.color = slotColors[0];
                animationOperator.color2 = slotColors[1];
                // Only the first time goes into the payload; the second is copied back to
                // timeValues to keep the mirror in step with the stored slot.
                animationOperator.time = timeValues[0] = animationTimes[animationSlot][0];
                animationOperator.repeat = timeRepeats[0];
                timeValues[1] = animationTimes[animationSlot][1];
                animationOperator.pattern = patternIndex;
                sendAnimationCommand(cmd, code, config, filter, animationOperator);
                break;
        
            case 3:
                mainLabel = mainLabels[cmd.command];
                subLabel = controlLabels[cmd.subCommand];
                statusText.setText(mainLabel + separator + subLabel);
                switch (cmd.subCommand)
                {
                    case 0:
                        // Vibration intensity reuses the brightness seek-bar value.
                        vibOperator.intensity = brightness;
                        sendVibCommand(cmd, code, config, filter, vibOperator);
                        break;

                    case 1:
                        // The loop and repeat fields reach a frame only through this payload.
                        soundOperator.mode = loopMode;
                        soundOperator.threshold = repeatCount;
                        soundOperator.gain = loopCount;
                        sendSoundCommand(cmd, code, config, filter, soundOperator);
                        break;

                    case 2:
                        pixelMaskOperator.mode = pixelOption;
                        pixelMaskOperator.maskValues = pixelMask;
                        pixelMaskOperator.color = pixelMaskColor;
                        sendPixelMaskCommand(cmd, code, config, filter, pixelMaskOperator);
                        break;

                    // buttonOperator holds what the last NEXT or RESET press built; before either
                    // press it is the no-argument payload from the constructor, all zeros.
                    case 3:
                        sendButtonCommand(cmd, code, config, filter, buttonOperator);
                        break;

                    // The payload is fixed, so only the filter bytes, set by the preset button,
                    // vary between these frames.
                    case 14:
                        sendFollowMeCommand(cmd, code, config, filter, followMeOperator);
                        break;

                    case 15:
                        castOperator.state = castValue;
                        sendCastCommand(cmd, code, config, filter, castOperator);
                        break;

                    default:
                        break;
                }
                break;

            // Only sub-command 0 sends; the label table also names fifteen others.
            case 15:
                mainLabel = mainLabels[cmd.command];
                subLabel = shotDownLabels[cmd.subCommand];
                statusText.setText(mainLabel + separator + subLabel);
                switch (cmd.subCommand)
                {
                    case 0:
                        sendShotDownCommand(cmd, code, config, filter, shotDownOperator);
                        break;


                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Frame with the stream mask2 payload: four mask values and no brightness.
     */
    public void sendStreamMask2Command(VER2_CMD command, VER2_CODE code, VER2_CONFIG config, VER2_FILTER filter, VER2_OPERATOR_STREAM_MASK2 operator)
    {
        byte[] frameData = new byte[20];
        frameData[0] = command.toByte();
        System.arraycopy(code.toBytes(), 0, frameData, 1, 2);
        frameData[3] = config.toByte();
        System.arraycopy(filter.toBytes(), 0, frameData, 4, filter.values.length);
        System.arraycopy(operator.toBytes(), 0, frameData, 10, 10);
        String hexString = BeatlightControlManager.byteArrayToHexString(frameData);
        sendToService(hexString);
        LogHelper.log(LOG_TO_FILE, TAG, "VER2_Send_Stream_Mask2", hexString);
    }

    /**
     * Frame with the stream pixel payload.
     */
    public void sendStreamPixelCommand(VER2_CMD command, VER2_CODE code, VER2_CONFIG config, VER2_FILTER filter, VER2_OPERATOR_STREAM_PIXEL operator)
    {
        byte[] frameData = new byte[20];
        frameData[0] = command.toByte();
        System.arraycopy(code.toBytes(), 0, frameData, 1, 2);
        frameData[3] = config.toByte();
        System.arraycopy(filter.toBytes(), 0, frameData, 4, filter.values.length);
        System.arraycopy(operator.toBytes(), 0, frameData, 10, 10);
        String hexString = BeatlightControlManager.byteArrayToHexString(frameData);
        sendToService(hexString);
        LogHelper.log(LOG_TO_FILE, TAG, "VER2_Send_Stream_Pixel", hexString);
    }

    /**
     * Frame with the stream solid payload, in which the colour appears twice.
     */
    public void sendStreamSolidCommand(VER2_CMD command, VER2_CODE code, VER2_CONFIG config, VER2_FILTER filter, VER2_OPERATOR_STREAM_SOLID operator)
    {
        byte[] frameData = new byte[20];
        frameData[0] = command.toByte();
        System.arraycopy(code.toBytes(), 0, frameData, 1, 2);
        frameData[3] = config.toByte();
        System.arraycopy(filter.toBytes(), 0, frameData, 4, filter.values.length);
        System.arraycopy(operator.toBytes(), 0, frameData, 10, 10);
        String hexString = BeatlightControlManager.byteArrayToHexString(frameData);
        sendToService(hexString);
        LogHelper.log(LOG_TO_FILE, TAG, "VER2_Send_Stream_Solid", hexString);
    }

    /**
     * Frame with the fixed shot-down payload.
     */
    public void sendShotDownCommand(VER2_CMD command, VER2_CODE code, VER2_CONFIG config, VER2_FILTER filter, VER2_OPERATOR_SYSTEM_BLE_SHOTDOWN operator)
    {
        byte[] frameData = new byte[20];
        frameData[0] = command.toByte();
        System.arraycopy(code.toBytes(), 0, frameData, 1, 2);
        frameData[3] = config.toByte();
        System.arraycopy(filter.toBytes(), 0, frameData, 4, filter.values.length);
        System.arraycopy(operator.toBytes(), 0, frameData, 10, 10);
        String hexString = BeatlightControlManager.byteArrayToHexString(frameData);
        sendToService(hexString);
        LogHelper.log(LOG_TO_FILE, TAG, "VER2_Send_System_Ble_ShotDown", hexString);
    }

    /**
     * Hands the hex string to the application-wide service manager; with no manager or no
     * connection the frame is lost without any error.
     */
    public void sendToService(String hexString)
    {
        if (MainApplication.beatSyncServiceManager != null)
        {
            if (MainApplication.beatSyncServiceManager.isConnected())
            {
                MainApplication.beatSyncServiceManager.sendCommand(hexString);
            }
        }
    }

    /**
     * The host must be MainActivity; any other activity makes this cast throw.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity)getActivity();
    }

    /**
     * Keeps the saved state for restoreState, which runs in onStart once the views are wired.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        savedState = savedInstanceState;
        // The dialogs are built on this context, so the fragment must be inflated into a parent
        // view.
        context = container.getContext();
        // A fresh Timer per view, since the one from an earlier view was cancelled in
        // onDestroyView.
        frameTimer = new Timer();
        return inflater.inflate(R.layout.control_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The frame timer's thread ends with the view; onCreateView starts a new one.
        frameTimer.cancel();
    }

    /**
     * Clears the activity reference; the frame task's runOnUiThread needs it, and onDestroyView,
     * which runs before detach, has already cancelled the timer.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    /**
     * A back press returns to the activity's main fragment; the listener is set in onResume.
     */
    @Override
    public void handleBack()
    {
        LogHelper.log(LOG_TO_FILE, TAG, "onBackPressed", "");
        activity.showMyFragment();
    }

    /**
     * Restores the left slot colour from the bundle, reuses a picker fragment that survived
     * recreation or creates one seeded with the left slot's colour, and makes the left slot the
     * default picker target.
     */
    public void restoreState(Bundle bundle)
    {
        // Restore state from the saved instance state
        if (bundle != null)
        {
            // Only the left slot is restored, even when the saved colour came from a palette cell
            // or the right slot.
            colorSlots[0].setBackgroundColor(bundle.getInt(SAVED_STATE_BACKGROUND_COLOR));
        }
        // Find this Color Picker if it has already been created.
        colorPicker = (ColorPicker) activity.getSupportFragmentManager()
                .findFragmentByTag("ColorPicker");
        // A new picker starts on the left slot's colour, or on white when that slot has no plain
        // colour background.
        if (colorPicker == null)
        {

            int currentColorDialog = 0;
            if (colorSlots[currentColorDialog].getBackground() instanceof ColorDrawable)
            {
                currentColorDialog = ((ColorDrawable) colorSlots[currentColorDialog].getBackground()).getColor();
            }
            else
            {
                currentColorDialog = Color.WHITE;
            }
            // Make an instance of the Color Picker Fragment
            colorPicker = ColorPicker.newInstance(this,
                    currentColorDialog);
        }
        // Default target so onSaveInstanceState and the picker callbacks have a view before any
        // tap.
        selectedImage = colorSlots[0];
    }

    @Override
    public void onBeatSyncPlayerStatus(BeatSyncServiceManager.SyncPlayerStatus status)
    {
        LogHelper.log(LOG_TO_FILE, TAG, "onBeatSyncPlayerStatus", status.toString());
    }

    @Override
    public void onBeatlightInfo(BluetoothDevice device, BeatlightInfo info)
    {
    }

    /**
     * Applies the picked colour with the picker's alpha folded in. pressMode 0 repaints the
     * palette cell and, through setPaletteColor, the selected slot; 1 repaints the slot only. Both
     * paths send a frame.
     */
    @Override
    public void onPickColor(int color, int alpha)
    {
        // Rebuilds the colour so the separate alpha replaces the one in color. Example: color
        // 0xFF336699 with alpha 128 gives 0x80336699.
        pickedColor = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        switch (pressMode)
        {
            case 0:
                selectedImage.setBackgroundColor(pickedColor);
                setPaletteColor(paletteIndex, paletteItem, pickedColor);
                break;

            case 1:
                selectedImage.setBackgroundColor(pickedColor);
                setSlotColor(selectedSide, pickedColor);
                break;

            default:
                break;
        }
    }

    @Override
    public void onBeatSyncButtonStatus(BluetoothDevice device, int deviceSwitchType, BeatSyncServiceManager.ButtonStatus buttonStatus)
    {
    }

    /**
     * Registers for back presses each time the fragment comes to the front.
     */
    @Override
    public void onResume() {
        super.onResume();
        activity.setOnBackPressedListener(this);
    }

    /**
     * Stores pickedColor, then replaces it with the selected view's background when that is a
     * plain colour, so the visible colour wins.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt(SAVED_STATE_BACKGROUND_COLOR, pickedColor);
        if (selectedImage.getBackground() instanceof ColorDrawable)
        {
            bundle.putInt(SAVED_STATE_BACKGROUND_COLOR,
                    ((ColorDrawable) selectedImage.getBackground()).getColor());
        }
    }

    /**
     * Registers with the service and reads the connected device's id and address, then wires the
     * views, restores state and builds the palette in that order: restoreState needs the slot
     * views, and setupPalette's handlers need the picker restoreState creates.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        LogHelper.log(LOG_TO_FILE, TAG, "onStart", "");
        if (MainApplication.beatSyncServiceManager != null)
        {
            // Register as a BeatSyncServiceInterface listener
            MainApplication.beatSyncServiceManager.setServiceInterface(this);
            if (MainApplication.beatSyncServiceManager.isConnected())
            {
                // Both values are read once per start.
                deviceId = MainApplication.beatSyncServiceManager.getDeviceInfo().getDeviceId();
                deviceAddress = MainApplication.beatSyncServiceManager.getDeviceInfo().getDeviceAddress();
            }
        }
        // Runs on every start, so all listeners are set again each time the fragment returns.
        setupViews();
        restoreState(savedState);
        setupPalette();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Leaving the panel hands the stick back to MainActivity, which registered before it.
        if (MainApplication.beatSyncServiceManager != null)
            MainApplication.beatSyncServiceManager.setServiceInterface(activity);
    }

    /**
     * Puts previousColor back on the target view and, through setPaletteColor or setSlotColor,
     * into the slot, which also sends a frame with the restored colour.
     */
    @Override
    public void onCancel()
    {
        pickedColor = previousColor;
        switch (pressMode)
        {
            case 0:
                selectedImage.setBackgroundColor(pickedColor);
                setPaletteColor(paletteIndex, paletteItem, pickedColor);
                break;

            case 1:
                selectedImage.setBackgroundColor(pickedColor);
                setSlotColor(selectedSide, pickedColor);
                break;

            default:
                break;
        }
    }

    @Override
    public void onBeatSyncConnection(String string)
    {
    }

    /**
     * Makes slot 0 or 1 the target for later colour changes and moves the highlight; any value
     * other than 0 selects the right slot.
     */
    void selectSlot(int slot)
    {
        if (slot == 0)
        {
            selectedSide = 0;
            slotHighlights[0].setBackgroundColor(-8881);
            slotHighlights[1].setBackgroundColor(0);
        }
        else
        {
            selectedSide = 1;
            slotHighlights[0].setBackgroundColor(0);
            slotHighlights[1].setBackgroundColor(-8881);
        }
    }

    @Override
    public void onBeatSyncErrorStatus(BeatSyncServiceManager.ErrorStatus status)
    {
        LogHelper.log(LOG_TO_FILE, TAG, "onBeatSyncErrorStatus", status.toString());
        switch (status)
        {
        }
    }

    @Override
    public void onBeatSyncConnectionStatus(BeatSyncServiceManager.ConnectionStatus status)
    {
        LogHelper.log(LOG_TO_FILE, TAG, "onBeatSyncConnectionStatus", status.toString());
        switch (status)
        {
        }
    }

    /**
     * Shows palette paletteIndex by pointing paletteColors at that row of colorPalettes and giving
     * the grid a new adapter, then restarts the palette sweep. Does nothing before setupPalette
     * has found the grid.
     */
    public void selectPalette(int paletteIndex)
    {
        if (paletteGrid != null)
        {
            // An alias, not a copy: edits through setPaletteColor appear in paletteColors and so
            // in the timer's sweep.
            paletteColors = colorPalettes[paletteIndex];
            paletteGrid.setAdapter(new ColorPaletteViewAdapter(activity, 32,
                    paletteLabels, paletteIcons, paletteColors));
            // A palette change restarts the sweep at colour 0; it sends frames only under the
            // animation conditions checked in the timer task.
            startFrameTimer();
        }
    }

    /**
     * Reads ten palette bitmaps and copies an 8 × 4 block of pixels from each into colorPalettes,
     * row by row, then shows palette 0. Each bitmap must be at least 8 pixels wide and 4 high.
     */
    public void loadPaletteBitmaps()
    {
        Bitmap[] paletteBitmaps = new Bitmap[10];
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Unscaled decoding keeps pixel coordinates those of the image itself rather than scaled
        // for the screen density.
        options.inScaled = false;
        paletteBitmaps[0] = BitmapFactory.decodeResource(getResources(),
                R.drawable.palette_rainbow, options);
        paletteBitmaps[1] = BitmapFactory.decodeResource(getResources(),
                R.drawable.palette_mono, options);
        paletteBitmaps[2] = BitmapFactory.decodeResource(getResources(),
                R.drawable.palette_sky_blue, options);
        paletteBitmaps[3] = BitmapFactory.decodeResource(getResources(),
                R.drawable.palette_sea_blue, options);
        paletteBitmaps[4] = BitmapFactory.decodeResource(getResources(),
                R.drawable.palette_danguri, options);
        paletteBitmaps[5] = BitmapFactory.decodeResource(getResources(),
                R.drawable.palette_dandelion, options);
        paletteBitmaps[6] = BitmapFactory.decodeResource(getResources(),
                R.drawable.palette_sunflower, options);
        paletteBitmaps[7] = BitmapFactory.decodeResource(getResources(),
                R.drawable.palette_ocean, options);
        paletteBitmaps[8] = BitmapFactory.decodeResource(getResources(),
                R.drawable.palette_sunset, options);
        paletteBitmaps[9] = BitmapFactory.decodeResource(getResources(),
                R.drawable.palette_pastel, options);

        for (int k = 0; k < 10; k++)
        {
            for (int y = 0; y < 4; y++)
            {
                for (int x = 0; x < 8; x++)
                {
                    // Row-major: pixel (x, y) lands at y * 8 + x, so (2, 1) becomes entry 10 and
                    // (7, 3) entry 31.
                    colorPalettes[k][y * 8 + x] = paletteBitmaps[k].getPixel(x, y);
                }
            }
        }
        selectPalette(0);
    }

    /**
     * Writes the colour into cell position of palette paletteIndex and also applies it to the
     * selected slot, updating its label and slotColors, then sends. A tap on a cell therefore
     * rewrites the cell with its own colour and sets the slot.
     */
    public void setPaletteColor(int paletteIndex, int position, int color)
    {
        colorPalettes[paletteIndex][position] = color;
        paletteColors = colorPalettes[paletteIndex];
        colorSlots[selectedSide].setBackgroundColor(color);
        // The label shows alpha as a percentage followed by the red, green and blue components.
        colorLabels[selectedSide].setText(getString(R.string.format_0d_percent, ColorUtils.alphaPercent(color))
                + "    (" + getString(R.string.format_0d_red, Color.red(color))
                + "," + getString(R.string.format_0d_green, Color.green(color))
                + "," + getString(R.string.format_0d_blue, Color.blue(color))
                + ")");
        // slotColors is read back from the view rather than from color, so it holds what the slot
        // shows.
        slotColors[selectedSide] = ((ColorDrawable)colorSlots[selectedSide].getBackground()).getColor();
        refreshControls();
        sendCurrentCommand();
    }

    /**
     * Paints one slot, updates its label and slotColors, then sends; the picker callbacks use it
     * after a slot long press.
     */
    public void setSlotColor(int slot, int color)
    {
        colorSlots[slot].setBackgroundColor(color);
        colorLabels[slot].setText(getString(R.string.format_0d_percent, ColorUtils.alphaPercent(color))
                + "    (" + getString(R.string.format_0d_red, Color.red(color))
                + "," + getString(R.string.format_0d_green, Color.green(color))
                + "," + getString(R.string.format_0d_blue, Color.blue(color))
                + ")");
        slotColors[slot] = ((ColorDrawable)colorSlots[slot].getBackground()).getColor();
        // While a control or system command is active (above 2), the stream, colour or animation
        // mode is recovered from the mode radio group before the frame is built, so a colour
        // change never goes out as a control frame; the slot is recovered from the slot group.
        if (cmd.command > 2)
        {
            for (int i = 0; i < modeIds.length; i++)
            {
                if (modeIds[i] == modeGroup.getCheckedRadioButtonId())
                {
                    cmd.command = i;
                }
            }
            for (int i = 0; i < slotIds.length; i++)
            {
                if (slotIds[i] == slotGroup.getCheckedRadioButtonId())
                {
                    switch (cmd.command)
                    {
                        case 1:
                            colorSlot = i;
                            cmd.subCommand = colorSlot;
                            break;

                        case 2:
                            animationSlot = i;
                            cmd.subCommand = animationSlot;
                            break;

                        case 0:
                            manualSlot = i;
                            cmd.subCommand = manualSlot;
                            break;
                    }
                }
            }
        }
        refreshControls();
        sendCurrentCommand();
    }

    /**
     * Frame with the button payload.
     */
    public void sendButtonCommand(VER2_CMD command, VER2_CODE code, VER2_CONFIG config, VER2_FILTER filter, VER2_CMD_SUB_CONTROL_BUTTON operator)
    {
        byte[] frameData = new byte[20];
        frameData[0] = command.toByte();
        System.arraycopy(code.toBytes(), 0, frameData, 1, 2);
        frameData[3] = config.toByte();
        System.arraycopy(filter.toBytes(), 0, frameData, 4, filter.values.length);
        System.arraycopy(operator.toBytes(), 0, frameData, 10, 10);
        String hexString = BeatlightControlManager.byteArrayToHexString(frameData);
        sendToService(hexString);
        LogHelper.log(LOG_TO_FILE, TAG, "VER2_Send_Control_Button", hexString);
    }

    /**
     * Frame with the cast payload.
     */
    public void sendCastCommand(VER2_CMD command, VER2_CODE code, VER2_CONFIG config, VER2_FILTER filter, VER2_OPERATOR_CONTROL_CAST operator)
    {
        byte[] frameData = new byte[20];
        frameData[0] = command.toByte();
        System.arraycopy(code.toBytes(), 0, frameData, 1, 2);
        frameData[3] = config.toByte();
        System.arraycopy(filter.toBytes(), 0, frameData, 4, filter.values.length);
        System.arraycopy(operator.toBytes(), 0, frameData, 10, 10);
        String hexString = BeatlightControlManager.byteArrayToHexString(frameData);
        sendToService(hexString);
        LogHelper.log(LOG_TO_FILE, TAG, "VER2_Send_Control_Cast", hexString);
    }

    /**
     * Frame with the fixed payload of control sub-command 14.
     */
    public void sendFollowMeCommand(VER2_CMD command, VER2_CODE code, VER2_CONFIG config, VER2_FILTER filter, VER2_OPERATOR_CONTROL_FOLLOW_ME operator)
    {
        byte[] frameData = new byte[20];
        frameData[0] = command.toByte();
        System.arraycopy(code.toBytes(), 0, frameData, 1, 2);
        frameData[3] = config.toByte();
        System.arraycopy(filter.toBytes(), 0, frameData, 4, filter.values.length);
        System.arraycopy(operator.toBytes(), 0, frameData, 10, 10);
        String hexString = BeatlightControlManager.byteArrayToHexString(frameData);
        sendToService(hexString);
        LogHelper.log(LOG_TO_FILE, TAG, "VER2_Send_Control_Follow_Me", hexString);
    }

    /**
     * Frame with the pixel-mask payload, used both for control sub-command 2 and for colour-effect
     * slot 15.
     */
    public void sendPixelMaskCommand(VER2_CMD command, VER2_CODE code, VER2_CONFIG config, VER2_FILTER filter, VER2_OPERATOR_CONTROL_PIXEL_MASK operator)
    {
        byte[] frameData = new byte[20];
        frameData[0] = command.toByte();
        System.arraycopy(code.toBytes(), 0, frameData, 1, 2);
        frameData[3] = config.toByte();
        System.arraycopy(filter.toBytes(), 0, frameData, 4, filter.values.length);
        System.arraycopy(operator.toBytes(), 0, frameData, 10, 10);
        String hexString = BeatlightControlManager.byteArrayToHexString(frameData);
        sendToService(hexString);
        LogHelper.log(LOG_TO_FILE, TAG, "VER2_Send_Control_Pixel_Mask", hexString);
    }


    /**
     * Source of byte 0; both fields must fit four bits, since packCommand drops the rest.
     */
    public static class VER2_CMD
    {
        int command = 0;
        int subCommand = 0;

        public byte toByte()
        {
            return packCommand(command, subCommand);
        }
    }

    /**
     * Bytes 1 and 2: code cast to a byte, then channel and speed packed together.
     */
    public static class VER2_CODE
    {
        int code = 0;
        int channel = 0;
        int speed = 0;

        public byte[] toBytes()
        {
            return new byte[]{(byte) (code),
                    ControlFragment.packCode(channel, speed)};
        }
    }

    /**
     * Ten-byte solid payload: RGB, a zero, brightness, the same RGB again, a zero, then flag.
     */
    public static class VER2_OPERATOR_STREAM_SOLID
    {
        int color = 0;
        int brightness = 0;
        int flag = 0;

        public byte[] toBytes()
        {
            // ByteBuffer writes big-endian, so index 0 is alpha and 1 to 3 are red, green and
            // blue; alpha is not sent. Example: 0xFF336699 sends 0x33, 0x66, 0x99.
            byte[] bytes = ByteBuffer.allocate(4).putInt(color).array();

            return new byte[]{bytes[1], bytes[2], bytes[3], 0
                    , (byte) brightness
                    , bytes[1], bytes[2], bytes[3], 0
                    , (byte) flag};
        }

    }

    /**
     * Ten-byte pixel payload: first RGB and start index, brightness, second RGB and end index,
     * then flag.
     */
    public static class VER2_OPERATOR_STREAM_PIXEL
    {
        int color1 = 0;
        int color2 = 0;
        int startIndex = 0;
        int endIndex = 0;
        int brightness = 0;
        int flag = 0;

        public byte[] toBytes()
        {
            byte[] bytes1 = ByteBuffer.allocate(4).putInt(color1).array();
            byte[] bytes2 = ByteBuffer.allocate(4).putInt(color2).array();

            return new byte[]{bytes1[1], bytes1[2], bytes1[3], (byte) startIndex
                    , (byte) brightness
                    , bytes2[1], bytes2[2], bytes2[3], (byte) endIndex
                    , (byte) flag};
        }

    }

    /**
     * Ten-byte mask payload: first RGB and mask value 0, brightness, second RGB and mask value 1,
     * then flag; maskValues needs at least two entries.
     */
    public static class VER2_OPERATOR_STREAM_MASK
    {
        int color1 = 0;
        int color2 = 0;
        int[] maskValues = new int[6];
        int brightness = 0;
        int flag = 0;

        public byte[] toBytes()
        {
            byte[] bytes1 = ByteBuffer.allocate(4).putInt(color1).array();
            byte[] bytes2 = ByteBuffer.allocate(4).putInt(color2).array();

            return new byte[]{bytes1[1], bytes1[2], bytes1[3], (byte) maskValues[0]
                    , (byte) brightness
                    , bytes2[1], bytes2[2], bytes2[3], (byte)maskValues[1]
                    , (byte) flag};
        }

    }

    /**
     * Ten-byte mask2 payload: first RGB, mask values 0 and 1, second RGB, mask values 2 and 3;
     * maskValues needs at least four entries.
     */
    public static class VER2_OPERATOR_STREAM_MASK2
    {
        int color1 = 0;
        int color2 = 0;
        int[] maskValues = new int[6];

        public byte[] toBytes()
        {
            byte[] bytes1 = ByteBuffer.allocate(4).putInt(color1).array();
            byte[] bytes2 = ByteBuffer.allocate(4).putInt(color2).array();

            return new byte[]{bytes1[1], bytes1[2], bytes1[3], (byte) maskValues[0]
                    , (byte) maskValues[1]
                    , bytes2[1], bytes2[2], bytes2[3], (byte)maskValues[2]
                    , (byte) maskValues[3]};
        }

    }

    /**
     * Ten-byte colour-effect payload: start RGB, start time high then low byte, end RGB, end time
     * high then low byte.
     */
    public static class VER2_OPERATOR_EFFECT_COLOR
    {
        int startColor = 0;
        int endColor = 0;
        int startTime = 0;
        int endTime = 0;

        public byte[] toBytes()
        {
            byte[] bytes1 = ByteBuffer.allocate(4).putInt(startColor).array();
            byte[] bytes2 = ByteBuffer.allocate(4).putInt(endColor).array();
            byte[]  byteTime1 = ControlFragment.splitShort(startTime);
            byte[]  byteTime2 = ControlFragment.splitShort(endTime);

            return new byte[]{bytes1[1], bytes1[2], bytes1[3]
                    , byteTime1[0], byteTime1[1]
                    , bytes2[1], bytes2[2], bytes2[3]
                    , byteTime2[0], byteTime2[1]
                    };
        }

    }

    /**
     * Ten-byte animation payload: first RGB, time high then low byte, second RGB, repeat, pattern;
     * repeat and pattern keep only their low byte.
     */
    public static class VER2_OPERATOR_EFFECT_ANIMATION
    {
        int color = 0;
        int color2 = 0;
        int time = 0;
        int repeat = 0;
        int pattern = 0;

        public byte[] toBytes()
        {
            byte[] bytes1 = ByteBuffer.allocate(4).putInt(color).array();
            byte[] bytes2 = ByteBuffer.allocate(4).putInt(color2).array();
            byte[]  byteTime = ControlFragment.splitShort(time);

            return new byte[]{bytes1[1], bytes1[2], bytes1[3]
                    , byteTime[0], byteTime[1]
                    , bytes2[1], bytes2[2], bytes2[3], (byte) repeat
                    , (byte) pattern
                    };
        }

    }

    /**
     * Ten-byte vibration payload: the intensity byte, then zeros.
     */
    public static class VER2_OPERATOR_CONTROL_VIB
    {
        int intensity = 0;

        public byte[] toBytes()
        {

            return new byte[]{(byte) intensity, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        }

    }

    /**
     * Ten-byte sound payload: mode, threshold and gain, then zeros.
     */
    public static class VER2_OPERATOR_CONTROL_SOUND
    {
        int mode = 0;
        int threshold = 0;
        int gain = 0;

        public byte[] toBytes()
        {

            return new byte[]{(byte)mode, (byte)threshold, (byte)gain, 0, 0, 0, 0, 0, 0, 0};
        }

    }

    /**
     * Ten-byte pixel-mask payload: mode, six mask values, then RGB; maskValues needs six entries.
     */
    public static class VER2_OPERATOR_CONTROL_PIXEL_MASK
    {
        int mode = 0;
        int[] maskValues = new int[6];
        /**
         * Default colour, replaced by pixelMaskColor before each send from sendCurrentCommand.
         */
        int color = 0xFF0000;

        public byte[] toBytes()
        {
            byte[] bytesColor = ByteBuffer.allocate(4).putInt(color).array();

            return new byte[]{
                    (byte) mode,
                    (byte) maskValues[0], (byte) maskValues[1], (byte) maskValues[2],
                    (byte) maskValues[3], (byte) maskValues[4], (byte) maskValues[5],
                    bytesColor[1], bytesColor[2], bytesColor[3]
            };
        }

    }

    /**
     * Ten-byte payload that is the same on every send.
     */
    public static class VER2_OPERATOR_CONTROL_FOLLOW_ME
    {
        String message = "FOLLOW-ME!";

        public byte[] toBytes()
        {

            return new byte[]{(byte) (0x46), (byte) (0x4F), (byte) (0x4C), (byte) (0x4C)
                    , (byte) (0x4F), (byte) (0x57), (byte) (0x2D), (byte) (0x4D)
                    , (byte) (0x45), (byte) (0x21)
            };
        }

    }

    /**
     * Ten-byte cast payload: the state byte, then zeros.
     */
    public static class VER2_OPERATOR_CONTROL_CAST
    {
        int state = 0;

        public byte[] toBytes()
        {

            return new byte[]{(byte) state, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        }

    }

    /**
     * Ten-byte payload that is the same on every send.
     */
    public static class VER2_OPERATOR_SYSTEM_BLE_SHOTDOWN
    {
        String message = "BLEGOODBYE";

        public byte[] toBytes()
        {

            return new byte[]{(byte) (0x42), (byte) (0x4C), (byte) (0x45), (byte) (0x47)
                    , (byte) (0x4F), (byte) (0x4F), (byte) (0x44), (byte) (0x42)
                    , (byte) (0x59), (byte) (0x45)
            };
        }

    }

    /**
     * Ten-byte button payload: the command byte, the value byte, then zeros. The no-argument form,
     * in use until NEXT or RESET is pressed, leaves both at 0.
     */
    public static class VER2_CMD_SUB_CONTROL_BUTTON
    {
        int command = 0;
        int value = 0;

        public VER2_CMD_SUB_CONTROL_BUTTON()
        {
        }

        public VER2_CMD_SUB_CONTROL_BUTTON(int command)
        {
            this.command = command;
            this.value = 0;
        }

        public byte[] toBytes()
        {

            return new byte[]{(byte) command, (byte) value, 0, 0, 0, 0, 0, 0, 0, 0};
        }

    }

    /**
     * Fields of config byte 3; packConfig gives their bit positions and masks.
     */
    public static class VER2_CONFIG
    {
        int mode = 0;
        int slot = 0;
        int flag = 0;

        public byte toByte()
        {
            return packConfig(mode, slot, flag);
        }
    }

    /**
     * Six filter values as ints; toBytes keeps the low eight bits of each, so -1 and 255 both send
     * 0xFF.
     */
    public static class VER2_FILTER
    {
        int[] values = new int[6];

        public byte[] toBytes()
        {
            byte[] filter = new byte[6];
            for (int i = 0; i < filter.length; i++)
            {
                filter[i] = (byte) values[i];
            }

            return filter;
        }
    }
}
