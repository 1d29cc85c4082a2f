/*
 * Checks, under Robolectric with the application's context, how journey result rows and train
 * texts are built. It covers a transfer row's text, colours and icon span, and delay labels that
 * TrainTextFormatter.delayText writes and htmlToSpanned turns into spans. It also covers fixed
 * codes appended after a train name or rendered on their own as text. The static BaseTaskHost and
 * ServerTimeSync instances are cleared after each test.
 */
package cz.aldetor.cpsk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.common.collect.ImmutableList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.container.BaseTaskHost;
import app.log.ServerTimeSync;
import org.robolectric.RuntimeEnvironment;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.crws.CrwsTrains;
import cz.aldetor.cpsk.style.CustomHtml;
import cz.aldetor.cpsk.style.CustomTypefaceSpan;
import cz.aldetor.cpsk.style.RelativeSizeSpan;
import cz.aldetor.cpsk.style.TrainTextFormatter;
import display.DisplayMode;

/**
 * Rows of the journey results as the result screens fill them: the transfer row between two
 * trips, the delay label and the fixed codes after a train's name.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	/**
	 * Taken from RuntimeEnvironment for each test object, this context serves for inflating
	 * layouts, strings and colours.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** Each test starts the application anew; the session of the previous one is dropped. */
	@After
	public void forgetSession() {
		BaseTaskHost.instance = null;
		ServerTimeSync.instance = null;
	}

	@Test
	public void transferRowShowsTheTimeAndMarksALateTransferRed() {
		// The row is built with a fresh FrameLayout as its parent and null as its last two
		// arguments.
		FjResultJourney.ViewHolderTransfer row = new FjResultJourney.ViewHolderTransfer(context,
				LayoutInflater.from(context), new FrameLayout(context), null, null);
		View view = row.getView();
		TextView icon = view.findViewById(R.id.txt_transfer_icon);
		TextView text = view.findViewById(R.id.txt_transfer);

		// the transfer symbol is one timetable-font glyph
		Spanned symbol = (Spanned) icon.getText();
		assertEquals("\uF0F8", symbol.toString());
		// The icon text is a single character covered by exactly one CustomTypefaceSpan.
		assertEquals(1, symbol.getSpans(0, symbol.length(), CustomTypefaceSpan.class).length);

		// A transfer of 7 with second argument 0 gives transfer_cca filled with 7 and min, in the
		// secondary text colour, with the dotted line visible.
		row.setup(7, 0, 3, "min", null, null);
		assertEquals(context.getString(R.string.transfer_cca, 7, "min"), text.getText().toString());
		assertEquals(ContextCompat.getColor(context, R.color.text_secondary_light), text.getCurrentTextColor());
		assertEquals(View.VISIBLE, view.findViewById(R.id.dot_line_view).getVisibility());

		// unknown time, and a delay that endangers the transfer
		row.setup(-1, 2, 3, "min", null, null);
		assertEquals(context.getString(R.string.transfer_unknown) + "min", text.getText().toString());
		assertEquals(ContextCompat.getColor(context, R.color.red_3), text.getCurrentTextColor());
		assertEquals(ContextCompat.getColor(context, R.color.red_3), icon.getCurrentTextColor());
	}

	@Test
	public void delayLabelIsColouredByTheLengthOfTheDelay() {
		// Delays of 3, 12 and 25 minutes must give green, orange and red, and the bounds between
		// these colours are set in TrainTextFormatter.
		assertDelayColour(3, R.color.green_1);
		assertDelayColour(12, R.color.orange);
		assertDelayColour(25, R.color.red_1);

		// on time, with a current report
		Spanned onTime = TrainTextFormatter.htmlToSpanned(context,
				TrainTextFormatter.delayText(context, 0, "", false, true, true));
		assertEquals(context.getString(R.string.delay_current_on_time), onTime.toString());
	}

	/**
	 * Builds the label for the given minutes and expects delay_current with ^d^ replaced by that
	 * number. The label must carry exactly one colour span covering it from start to end. For
	 * example, 12 yields one orange span from 0 to the label's length.
	 */
	private void assertDelayColour(int minutes, int colourRes) {
		Spanned label = TrainTextFormatter.htmlToSpanned(context,
				TrainTextFormatter.delayText(context, minutes, "", false, true, true));
		assertEquals(context.getString(R.string.delay_current).replace("^d^", String.valueOf(minutes)), label.toString());
		ForegroundColorSpan[] colours = label.getSpans(0, label.length(), ForegroundColorSpan.class);
		assertEquals(1, colours.length);
		assertEquals(ContextCompat.getColor(context, colourRes), colours[0].getForegroundColor());
		assertEquals(0, label.getSpanStart(colours[0]));
		assertEquals(label.length(), label.getSpanEnd(colours[0]));
	}

	@Test
	public void fixedCodesFollowTheTrainNameInTheTimetableFont() {
		CrwsTrains.CrwsFixedCodeInfo pram = new CrwsTrains.CrwsFixedCodeInfo("", "Vůz pro cestující s kočárkem", "k", false, false);
		// One code for the train must give the name followed by one character in the timetable
		// font, with one size span of 1.1.
		CharSequence name = TrainTextFormatter.appendFixedCodes(context, "Os 1234", ImmutableList.of(pram),
				ImmutableList.of(), DisplayMode.COMMON);
		Spanned text = (Spanned) name;
		assertTrue(text.toString(), text.toString().startsWith("Os 1234"));
		assertTrue(text.toString(), text.toString().endsWith("\uF06B"));

		CustomTypefaceSpan[] font = text.getSpans(0, text.length(), CustomTypefaceSpan.class);
		assertEquals(1, font.length);
		// The font span starts at the last character, so it covers the code and not the name.
		assertEquals(text.length() - 1, text.getSpanStart(font[0]));
		RelativeSizeSpan[] size = text.getSpans(0, text.length(), RelativeSizeSpan.class);
		assertEquals(1, size.length);
		assertEquals(1.1f, size[0].getSizeChange(), 0.001f);

		// no codes: the name stays plain text
		assertEquals("Os 1234", TrainTextFormatter.appendFixedCodes(context, "Os 1234", ImmutableList.of(),
				ImmutableList.of(), DisplayMode.COMMON));
	}

	@Test
	public void waitingCodeShowsTheMinutesAfterMaxNotAnEarlierNumber() {
		// The description holds two numbers, 5123 and 5. Both the codes text and the waiting text
		// must contain fixed_code_waiting_max filled with 5, the number after max.
		CrwsTrains.CrwsFixedCodeInfo waits = new CrwsTrains.CrwsFixedCodeInfo("", "Čaká na Os 5123 max. 5 min.", "A", false, false);
		String waiting = context.getString(R.string.fixed_code_waiting_max, "5");
		Spanned codes = TrainTextFormatter.htmlToSpanned(context,
				TrainTextFormatter.fixedCodesText(context, ImmutableList.of(waits), DisplayMode.COMMON));
		assertTrue(codes.toString(), codes.toString().contains(waiting));
		String text = CustomHtml.getFixedCodeWaitingText(context, waits, DisplayMode.COMMON);
		assertTrue(text, text.contains(waiting));
	}
}
