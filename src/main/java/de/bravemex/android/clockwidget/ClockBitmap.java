/*
 * Renders a configurable clock face into an ARGB_8888 bitmap. Hours, minutes and seconds can each
 * appear as digits, a progress arc or a dot on the circle, with an optional background disc,
 * background ring, date columns and logo. Callers give the pixel size through setSize, pass time
 * and date strings through setTime and setDate, then call update to redraw. The appearance setters
 * store a value only when it differs, rebuild the Paint objects through setupPaints where sizes or
 * colours depend on it, and redraw at once. setupPaints also derives the square clock bounds that
 * every drawing step shares, so it must run after any size change, which init ensures.
 */
package de.bravemex.android.clockwidget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;

/**
 * Holds a single bitmap and canvas that every redraw reuses; they are replaced only when the pixel
 * size changes through setSize or setScale.
 */
public class ClockBitmap
{
	private static final String TAG = "oncaClockWidget.ClockBitmap";

	/**
	 * Font weight codes for setStyle; any value other than THIN, NORMAL or BOLD falls back to the
	 * light face.
	 */
	public static final int STYLE_THIN = 0;
	public static final int STYLE_LIGHT = 1;
	public static final int STYLE_NORMAL = 2;
	public static final int STYLE_BOLD = 3;
	/**
	 * Display codes shared by all style fields. Each part tests only some of them: hours react to
	 * DOT, DIGITS and CIRCLE, the background ring, disc and marks only test SHOW, and the date is
	 * drawn for anything but HIDE.
	 */
	public static final int DISPLAY_STYLE_DOT = 0;
	public static final int DISPLAY_STYLE_DIGITS = 1;
	public static final int DISPLAY_STYLE_CIRCLE = 2;
	public static final int DISPLAY_STYLE_HIDE = 3;
	public static final int DISPLAY_STYLE_SHOW = 4;
	/**
	 * Date placement: INNER hugs the clock face, OUTER pushes the columns to the bitmap edges,
	 * CENTRE centres them in the margin beside the face.
	 */
	public static final int ALIGN_INNER = 0;
	public static final int ALIGN_OUTER = 1;
	public static final int ALIGN_CENTRE = 2;

	/**
	 * Limits for setScale; requests outside 0.5 to 1.0 are clamped, so the bitmap never drops
	 * below half the size given to setSize.
	 */
	private static final float MINIMAL_SCALE = 0.5f;
	private static final float INITIAL_SCALE = 1.0f;

	/**
	 * Created once and shared by every instance; setStyle only swaps which one is used.
	 */
	private static final Typeface typefaceLight = Typeface.create("sans-serif-light", Typeface.NORMAL);
	private static final Typeface typefaceThin = Typeface.create("sans-serif-thin", Typeface.NORMAL);
	private static final Typeface typefaceNormal = Typeface.create("sans-serif", Typeface.NORMAL);
	private static final Typeface typefaceBold = Typeface.create("sans-serif", Typeface.BOLD);

	/**
	 * Both stay null until init runs with a positive width and height, and drawBitmap draws
	 * nothing while canvas is null.
	 */
	Bitmap bitmap;
	Canvas canvas;

	Paint paintCircleMin;
	Paint paintMinuteMarks;
	Paint paintBackgroundCircle;
	Paint paintBackgroundRing;
	Paint paintHourDigits;
	Paint paintMinuteDigits;
	Paint paintHoursDot;
	Paint paintMinutesDot;
	Paint paintSecondDot;
	Paint paintDayOfWeek;
	Paint paintMonth;
	Paint paintDayOfMonth;
	Paint paintHourCircle;
	Paint paintSecondCircle;
	Typeface typeface = typefaceLight;
	/**
	 * Current pixel size, equal to the original size times scale, truncated to whole pixels.
	 */
	int width = 0;
	int height = 0;
	float scale = INITIAL_SCALE;
	/**
	 * Size last passed to setSize; it stays zero until then, which keeps init from creating a
	 * bitmap.
	 */
	int originalWidth = 0;
	int originalHeight = 0;
	/** opacity of fore- and background */
	float opacity = 1.0f;
	/** opacity of the circle in the centre of the clock */
	float opacityBackgroundCircle = 1.0f;
	/** opacity of the background ring */
	float opacityBackgroundRing = 0.35f;
	int style = STYLE_LIGHT;
	int styleHours = DISPLAY_STYLE_DIGITS;
	int styleMinutes = DISPLAY_STYLE_CIRCLE;
	int styleSeconds = DISPLAY_STYLE_HIDE;
	int styleBackgroundCircle = DISPLAY_STYLE_HIDE;
	int styleBackgroundRing = DISPLAY_STYLE_SHOW;
	int styleDate = DISPLAY_STYLE_HIDE;
	int styleMarks = DISPLAY_STYLE_HIDE;
	int styleHourMarks = DISPLAY_STYLE_HIDE;
	int styleSecondMarks = DISPLAY_STYLE_HIDE;
	int alignDate = ALIGN_OUTER;
	/**
	 * Stroke width of the minute arc as a fraction of the clock diameter; setStyle sets it between
	 * 0.015 and 0.060. For example, a diameter of 200 px at 0.03 gives a 6 px stroke.
	 */
	float relativeStrokeWidth = 0.03f;
	/**
	 * Colours hold RGB only; setupPaints ORs the alpha byte from the opacity fields into them.
	 */
	int colourHours = 0xffffff;
	int colourMinutes = 0xffffff;
	int colourSeconds = 0xffffff;
	int colourBackgroundCircle = 0x777777;
	int colourBackgroundRing = 0xffffff;
	int colourDate = 0xffffff;
	/**
	 * Square occupied by the clock face, centred in the bitmap and rebuilt by setupPaints; the
	 * minute arc and the background ring run along its outline.
	 */
	RectF bounds;

	/**
	 * Gap in degrees between segments when marks are shown: each 30 degree segment starts 1.5
	 * degrees in and spans 27 degrees.
	 */
	private final float leaveAngleMarks = 3.0f;
	/**
	 * Initial time and date, drawn until setTime and setDate are first called.
	 */
	private int hour = 12;
	private int minute = 50;
	private int second = 10;
	private String sHour = "12";
	private String sMinute = "50";
	private String sMonth = "MAY";
	private String sDay = "1";
	private String sWeekday = "SUN";

	private Drawable logo = null;

	public ClockBitmap()
	{
	}

	/**
	 * (Re-)initialise bitmap and Canvas according to scale of this clock.
	 */
	private void init()
	{
		try
		{
			// A zero or negative size leaves canvas null, so redraws are skipped until a usable
			// size arrives.
			if(width > 0 && height > 0)
			{
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(bitmap);
				// Paint sizes and the bounds depend on width and height, so they must be
				// recomputed for every new bitmap.
				setupPaints();
			}
		}
		catch(Exception e)
		{
			// If bitmap creation throws, the previous bitmap and canvas stay as they were.
			e.printStackTrace();
		}
	}

	/**
	 * Set the scale factor of the clock.
	 *
	 * @param scale new scale factor.
	 */
	public boolean setScale(float scale)
	{
		Log.v(TAG,"setScale("+scale+")");
		// Clamp the request: 1.2 becomes 1.0 and 0.3 becomes 0.5.
		if(scale > INITIAL_SCALE)
		{
			scale = INITIAL_SCALE;
		}
		else if(scale < MINIMAL_SCALE)
		{
			scale = MINIMAL_SCALE;
		}
		boolean isChanged = false;
		// A new bitmap is created only when the clamped scale differs. It starts blank and is not
		// redrawn here, so callers still need update. Example: an original size of 300 by 150 at
		// scale 0.75 gives 225 by 112.
		if(scale != this.scale)
		{
			isChanged = true;
			this.scale = scale;
			width = (int) (originalWidth * scale);
			height = (int) (originalHeight * scale);
			init();
		}
		return isChanged;
	}

	public float getScale()
	{
		return this.scale;
	}

	/**
	 * Resets the scale to 1.0, which discards any reduction made earlier by setScale. Like
	 * setScale, it creates a blank bitmap without drawing into it.
	 */
	public void setSize(int width, int height)
	{
		Log.v(TAG,"setSize("+width+", "+height+")");
		if(width != originalWidth || height != originalHeight)
		{
			originalWidth = width;
			originalHeight = height;
			scale = INITIAL_SCALE;
			this.width = (int) (originalWidth * scale);
			this.height = (int) (originalHeight * scale);
			init();
		}
	}

	/**
	 * Only stores the values. Numbers feed the arcs and dots, strings feed the digit display, and
	 * sHour and sMinute must be non-empty whenever they are drawn as digits, because drawBitmap
	 * reads their first character.
	 */
	public void setTime(int hour, int minute, int second, String sHour, String sMinute)
	{
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.sHour = sHour;
		this.sMinute = sMinute;
	}

	/**
	 * Only stores the strings. When the date is shown, sMonth and sDay must be non-empty because
	 * drawBitmap reads their first characters.
	 */
	public void setDate(String sMonth, String sDay, String sWeekday)
	{
		this.sMonth = sMonth;
		this.sDay = sDay;
		this.sWeekday = sWeekday;
	}

	/**
	 * Also sets the stroke weight that goes with the typeface. For example, BOLD gives 0.060,
	 * twice the light weight.
	 */
	public void setStyle(int style)
	{
		if(style != this.style)
		{
			this.style = style;
			if(style == STYLE_BOLD)
			{
				this.typeface = typefaceBold;
				relativeStrokeWidth = 0.060f;
			}
			else if(style == STYLE_NORMAL)
			{
				this.typeface = typefaceNormal;
				relativeStrokeWidth = 0.045f;
			}
			else if(style == STYLE_THIN)
			{
				this.typeface = typefaceThin;
				relativeStrokeWidth = 0.015f;
			}
			else
			{
				this.typeface = typefaceLight;
				relativeStrokeWidth = 0.030f;
			}
			setupPaints();
			update();
		}
	}

	/**
	 * Compares by reference, so passing the same Drawable again does not trigger a redraw.
	 */
	public void setLogo(Drawable logo)
	{
		if(logo != this.logo)
		{
			this.logo = logo;
			update();
		}
	}

	/**
	 * Paints are rebuilt because the digit text size shrinks when hours and minutes are both
	 * digits.
	 */
	public void setStyleHours(int style)
	{
		if(style != this.styleHours)
		{
			this.styleHours = style;
			setupPaints();
			update();
		}
	}

	public int getStyleHours()
	{
		return this.styleHours;
	}

	public void setStyleMinutes(int style)
	{
		if(style != this.styleMinutes)
		{
			this.styleMinutes = style;
			setupPaints();
			update();
		}
	}

	public int getStyleMinutes()
	{
		return this.styleMinutes;
	}

	/**
	 * No paint rebuild is needed, since no paint property depends on the seconds style.
	 */
	public void setStyleSeconds(int style)
	{
		if(style != this.styleSeconds)
		{
			this.styleSeconds = style;
			update();
		}
	}

	public int getStyleSeconds()
	{
		return this.styleSeconds;
	}

	public void setStyleBackgroundRing(int style)
	{
		if(style != this.styleBackgroundRing)
		{
			this.styleBackgroundRing = style;
			update();
		}
	}

	public int getStyleBackgroundRing()
	{
		return this.styleBackgroundRing;
	}

	public void setStyleBackgroundCircle(int style)
	{
		if(style != this.styleBackgroundCircle)
		{
			this.styleBackgroundCircle = style;
			update();
		}
	}

	public int getStyleBackgroundCircle()
	{
		return this.styleBackgroundCircle;
	}

	/**
	 * Paints are rebuilt because showing the date limits the clock diameter to half the bitmap
	 * width.
	 */
	public void setStyleDate(int style)
	{
		if(style != this.styleDate)
		{
			this.styleDate = style;
			setupPaints();
			update();
		}
	}

	public void setAlignDate(int align)
	{
		if(align != this.alignDate)
		{
			this.alignDate = align;
			update();
		}
	}

	public int getStyleDate()
	{
		return this.styleDate;
	}

	public void setStyleMarks(int style)
	{
		if(style != this.styleMarks)
		{
			this.styleMarks = style;
			update();
		}
	}

	public int getStyleMarks()
	{
		return this.styleMarks;
	}

	/**
	 * The alpha byte of the argument is dropped; opacity supplies it later. The same applies to
	 * the other colour setters.
	 */
	public void setColourSeconds(int colour)
	{
		if(colour != this.colourSeconds)
		{
			this.colourSeconds = colour & 0xffffff;
			setupPaints();
			update();
		}
	}

	public void setColourMinutes(int colour)
	{
		if(colour != this.colourMinutes)
		{
			this.colourMinutes = colour & 0xffffff;
			setupPaints();
			update();
		}
	}

	public void setColourHours(int colour)
	{
		if(colour != this.colourHours)
		{
			this.colourHours = colour & 0xffffff;
			setupPaints();
			update();
		}
	}

	public void setColourBackgroundRing(int colour)
	{
		if(colour != this.colourBackgroundRing)
		{
			this.colourBackgroundRing = colour & 0xffffff;
			setupPaints();
			update();
		}
	}

	public void setColourBackgroundCircle(int colour)
	{
		if(colour != this.colourBackgroundCircle)
		{
			this.colourBackgroundCircle = colour & 0xffffff;
			setupPaints();
			update();
		}
	}

	public void setColourDate(int colour)
	{
		if(colour != this.colourDate)
		{
			this.colourDate = colour & 0xffffff;
			setupPaints();
			update();
		}
	}

	public int getColourHours()
	{
		return this.colourHours;
	}

	/**
	 * Scales the alpha of every drawn part, including the ring and disc. For example, 0.5 gives
	 * alpha 127.
	 */
	public void setOpacity(float opacity)
	{
		if(opacity != this.opacity)
		{
			this.opacity = opacity;
			setupPaints();
			update();
		}
	}

	public void setOpacityBackgroundRing(float opacity)
	{
		if(opacity != this.opacityBackgroundRing)
		{
			this.opacityBackgroundRing = opacity;
			setupPaints();
			update();
		}
	}

	public void setOpacityBackgroundCircle(float opacity)
	{
		if(opacity != this.opacityBackgroundCircle)
		{
			this.opacityBackgroundCircle = opacity;
			setupPaints();
			update();
		}
	}

	/**
	 * Redraws synchronously on the calling thread.
	 */
	public void update()
	{
		drawBitmap();
	}

	/**
	 * Returns the live bitmap that the next update overwrites; it is null before the first
	 * successful init.
	 */
	public synchronized Bitmap getBitmap()
	{
		return this.bitmap;
	}


	/**
	 * Set up the paints for rendering.
	 */
	private void setupPaints()
	{
		// Alpha in the top byte: opacity 1.0 gives 255 << 24, and the cast truncates, so 0.5 gives
		// 127.
		int opacityForeground = ((int)(opacity * 255) << 24);
		// Clock diameter is 86.25% of the limiting dimension. With the date shown, the face must
		// fit in half the width to leave room for the date columns. Example: 400 by 150 gives
		// 0.8625 * 150 = 129.375. Without the date, 100 by 150 gives 86.25.
		float size = 0.8625f * height;
		if(styleDate != DISPLAY_STYLE_HIDE)
		{
			if((width / 2) < height)
			{
				size = 0.8625f * (width / 2);
			}
		}
		else
		{
			if(width < height)
			{
				size = 0.8625f * width;
			}
		}

		paintCircleMin = new Paint();
		paintCircleMin.setAntiAlias(true);
		paintCircleMin.setColor(colourMinutes | opacityForeground);
		paintCircleMin.setStyle(Paint.Style.STROKE);
		paintCircleMin.setStrokeWidth(size * relativeStrokeWidth);
		// SRC replaces the pixels under the stroke instead of blending, so a translucent arc is
		// not mixed with the ring or disc drawn beneath it.
		paintCircleMin.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

		int opacityBackground = (((int)(255 * opacityBackgroundRing * opacity)) << 24);
		// Copies the minute paint so the ring shares its stroke style and width and lies in the
		// same track, then blends over whatever is below.
		paintBackgroundRing = new Paint(paintCircleMin);
		paintBackgroundRing.setAntiAlias(true);
		paintBackgroundRing.setColor(colourBackgroundRing | opacityBackground);
		paintBackgroundRing.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

		paintMinuteDigits = new Paint();
		paintMinuteDigits.setAntiAlias(true);
		paintMinuteDigits.setColor(colourMinutes | opacityForeground);
		paintMinuteDigits.setTextSize(size * 0.5f);
		paintMinuteDigits.setTypeface(typeface);
		paintMinuteDigits.setTextAlign(Paint.Align.LEFT);
		paintMinuteDigits.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

		paintMinutesDot = new Paint();
		paintMinutesDot.setAntiAlias(true);
		paintMinutesDot.setColor(colourMinutes | opacityForeground);
		paintMinutesDot.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

		paintMinuteMarks = new Paint();
		paintMinuteMarks.setAntiAlias(true);
		paintMinuteMarks.setColor(0xaa3333 | opacityForeground);
		paintMinuteMarks.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

		paintHourDigits = new Paint();
		paintHourDigits.setAntiAlias(true);
		paintHourDigits.setColor(colourHours | opacityForeground);
		paintHourDigits.setTextSize(size * 0.5f);
		paintHourDigits.setTypeface(typeface);
		paintHourDigits.setTextAlign(Paint.Align.LEFT);
		paintHourDigits.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

		// Stacked hour and minute digits use a smaller size, 0.375 instead of 0.5 of the diameter,
		// so both fit inside the face.
		if(styleMinutes == DISPLAY_STYLE_DIGITS &&
				styleHours == DISPLAY_STYLE_DIGITS)
		{
			paintMinuteDigits.setTextSize(size * 0.375f);
			paintHourDigits.setTextSize(size * 0.375f);
		}

		paintHourCircle = new Paint();
		paintHourCircle.setAntiAlias(true);
		paintHourCircle.setColor(colourHours | opacityForeground);
		paintHourCircle.setStyle(Paint.Style.STROKE);
		// The hour arc is 1.5 times the minute stroke; the seconds arc further down is 0.75 times.
		paintHourCircle.setStrokeWidth(paintCircleMin.getStrokeWidth() * 1.5f);
		paintHourCircle.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

		paintHoursDot = new Paint();
		paintHoursDot.setAntiAlias(true);
		paintHoursDot.setColor(colourHours | opacityForeground);
		paintHoursDot.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

		paintDayOfWeek = new Paint();
		paintDayOfWeek.setAntiAlias(true);
		paintDayOfWeek.setColor(colourDate | opacityForeground);
		paintDayOfWeek.setTextSize(size * (0.21f));
		paintDayOfWeek.setTypeface(typeface);
		paintDayOfWeek.setTextAlign(Paint.Align.LEFT);
		paintDayOfWeek.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

		paintMonth = new Paint();
		paintMonth.setAntiAlias(true);
		paintMonth.setColor(colourDate | opacityForeground);
		paintMonth.setTextSize(size * (0.21f));
		paintMonth.setTypeface(typeface);
		paintMonth.setTextAlign(Paint.Align.LEFT);

		paintDayOfMonth = new Paint();
		paintDayOfMonth.setAntiAlias(true);
		paintDayOfMonth.setColor(colourDate | opacityForeground);
		paintDayOfMonth.setTextSize(size * (0.32f));
		paintDayOfMonth.setTypeface(typeface);
		paintDayOfMonth.setTextAlign(Paint.Align.LEFT);

		paintSecondDot = new Paint();
		paintSecondDot.setAntiAlias(true);
		paintSecondDot.setColor(colourSeconds | opacityForeground);
		paintSecondDot.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

		paintSecondCircle = new Paint();
		paintSecondCircle.setAntiAlias(true);
		paintSecondCircle.setColor(colourSeconds | opacityForeground);
		paintSecondCircle.setStyle(Paint.Style.STROKE);
		paintSecondCircle.setStrokeWidth(paintCircleMin.getStrokeWidth() * 0.75f);
		paintSecondCircle.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

		// The disc alpha combines both opacities: 0.5 and 0.8 give int(102.0) = 102.
		opacityBackground = (((int)(255 * opacityBackgroundCircle * opacity)) << 24);
		paintBackgroundCircle = new Paint();
		paintBackgroundCircle.setAntiAlias(true);
		paintBackgroundCircle.setColor(colourBackgroundCircle | opacityBackground);

		// Centres the square of side size in the bitmap, e.g. 400 by 150 with size 129.375 gives
		// left 135.3 and top 10.3.
		float offsetY = (height - size) / 2f;
		float offsetX = (width - size) / 2f;
		bounds = new RectF(offsetX, offsetY, size + offsetX, size + offsetY);
	}

	private synchronized void drawBitmap()
	{
		if(canvas==null)
		{
			// Creates the canvas lazily if no bitmap has been set up yet.
			init();
		}
		if(canvas!=null)
		{
			// Clears every pixel to transparent, since the same bitmap is reused and nothing from
			// the previous frame may remain.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			/*
			 * Paint the date beside the clock face.
			 */
			if(styleDate != DISPLAY_STYLE_HIDE)
			{
				float paddingTop = bounds.top;
				Rect textBoundsWeekday = new Rect();
				// Uses the height of "M" as the cap height, so the weekday baseline sits one
				// capital height below the clock top regardless of descenders in the real string.
				paintDayOfWeek.getTextBounds("M", 0, 1, textBoundsWeekday);
				int heightDayOfWeek = textBoundsWeekday.height();
				paintDayOfWeek.getTextBounds(sWeekday, 0, sWeekday.length(), textBoundsWeekday);
				// The date keeps three minute-stroke widths from the face, plus the seconds stroke
				// when the seconds ring is drawn outside the bounds.
				float paddingInner = paintCircleMin.getStrokeWidth() * 3;
				if(styleSeconds == DISPLAY_STYLE_CIRCLE)
				{
					paddingInner += paintSecondCircle.getStrokeWidth();
				}
				float align = 0f;
				// The weekday goes left of the face. With the face's left edge at 100 and a text
				// width of 40, CENTRE gives (100 - 40) / 2 = 30; an unknown alignment leaves x at
				// 0.
				switch(alignDate)
				{
					case ALIGN_INNER:
						align = bounds.left - textBoundsWeekday.width() - paddingInner;
						break;
					case ALIGN_OUTER:
						align = 0f;
						break;
					case ALIGN_CENTRE:
						align = (bounds.left - textBoundsWeekday.width()) / 2f;
						break;
				}
				canvas.drawText(sWeekday, align,
								heightDayOfWeek + paddingTop,
								paintDayOfWeek);

				Rect textBoundsMonth = new Rect();
				paintMonth.getTextBounds("M", 0, 1, textBoundsMonth);
				int heightMonth = textBoundsMonth.height();
				paintMonth.getTextBounds(sMonth, 0, sMonth.length(), textBoundsMonth);
				// Subtracting the glyph leading makes the visible ink, not the advance box, start
				// at the computed x.
				int diff1 = getCharacterLeading(sMonth.charAt(0), paintMonth);
				Rect textBoundsDayOfMonth = new Rect();
				paintDayOfMonth.getTextBounds(sDay, 0, sDay.length(), textBoundsDayOfMonth);
				int diff2 = getCharacterLeading(sDay.charAt(0), paintDayOfMonth);
				// Month and day share one column as wide as the wider of the two, and each is
				// centred within it.
				int widthMonth = Math.max(textBoundsMonth.width(), textBoundsDayOfMonth.width());
				switch(alignDate)
				{
					case ALIGN_INNER:
						align = bounds.right + paddingInner;
						break;
					case ALIGN_OUTER:
						// OUTER places the column flush with the right edge of the bitmap.
						align = width - widthMonth;
						break;
					case ALIGN_CENTRE:
						// CENTRE centres the column in the margin between the face and the right
						// edge.
						align = bounds.right + (width - bounds.right - widthMonth) / 2f;
						break;
				}
				canvas.drawText(sMonth,
								(widthMonth - textBoundsMonth.width()) / 2 + align - diff1,
								heightMonth + paddingTop,
								paintMonth);
				// The day baseline sits one month line spacing plus the day's own ink height below
				// the clock top.
				canvas.drawText(sDay,
								(widthMonth - textBoundsDayOfMonth.width()) / 2 + align - diff2,
								paintMonth.getFontSpacing() + paddingTop + textBoundsDayOfMonth.height(),
								paintDayOfMonth);
			}

			drawBackground();

			// The seconds ring lies just outside the clock bounds, pushed out by a further half
			// minute stroke when a minute arc or ring occupies the outline.
			if(styleSeconds == DISPLAY_STYLE_CIRCLE)
			{
				float offset = paintSecondCircle.getStrokeWidth() / 2f;
				if(styleMinutes == DISPLAY_STYLE_CIRCLE
						|| styleBackgroundRing == DISPLAY_STYLE_SHOW)
				{
					offset += paintCircleMin.getStrokeWidth() / 2f;
				}
				RectF boundsSecs = new RectF(bounds.left - offset,
											 bounds.top - offset,
											 bounds.right + offset,
											 bounds.bottom + offset);
				if(styleMarks == DISPLAY_STYLE_SHOW)
				{
					// Marks split the dial into 12 segments of 27 degrees. At second 37 that gives
					// 7 full segments, then a partial arc of 27 * 2 / 5 = 10.8 degrees starting at
					// -90 + 210 + 1.5 = 121.5.
					float arcLength = 27;
					// arc for each five-second-segment
					for(int i = 0; i < (second / 5); ++i)
					{
						float arcStart = (-90 + (30 * i)) + (leaveAngleMarks / 2);
						canvas.drawArc(boundsSecs, arcStart, arcLength, false, paintSecondCircle);
					}
					// arc for the remaining smaller segment
					float arcStart = (-90 + (30 * (second / 5))) + (leaveAngleMarks / 2);
					float arcLength2 = ((27f * (second % 5)) / 5f);
					canvas.drawArc(boundsSecs, arcStart, arcLength2, false, paintSecondCircle);
				}
				else
				{
					// Android arc angles start at 3 o'clock and run clockwise, so -90 is 12
					// o'clock; 15 seconds sweep 90 degrees.
					canvas.drawArc(boundsSecs, -90, (second * 6), false, paintSecondCircle);
				}
			}

			if(styleHours == DISPLAY_STYLE_CIRCLE)
			{
				// The hour ring lies inside the bounds, pulled in further by half the minute
				// stroke when a minute arc is drawn.
				float offset = paintHourCircle.getStrokeWidth() / 2f;
				if(styleMinutes == DISPLAY_STYLE_CIRCLE)
				{
					offset += paintCircleMin.getStrokeWidth() / 2f;
				}
				RectF boundsHours = new RectF(bounds.left + offset,
											  bounds.top + offset,
											  bounds.right - offset,
											  bounds.bottom - offset);
				// Folds the hour to 0 to 11, except that 12 stays 12 so noon shows a full circle.
				// For example, 13 becomes 1 and 0 draws nothing.
				int hour12 = hour % 12;
				if(hour == 12)
				{
					hour12 = 12;
				}
				if(styleMarks == DISPLAY_STYLE_SHOW)
				{
					float arcLength = 27;
					// arc for each hour
					for(int i = 0; i < hour12; ++i)
					{
						float arcStart = (i * 30 - 90) + (leaveAngleMarks / 2);
						canvas.drawArc(boundsHours, arcStart, arcLength, false, paintHourCircle);
					}
				}
				else
				{
					// Three o'clock sweeps 3 * 30 = 90 degrees.
					canvas.drawArc(boundsHours, -90, (hour12 * 30), false, paintHourCircle);
				}
			}
			else if(styleHours == DISPLAY_STYLE_DIGITS)
			{
				Rect textBounds = new Rect();
				paintHourDigits.getTextBounds(sHour, 0, sHour.length(), textBounds);
				int diff = getCharacterLeading(sHour.charAt(0), paintHourDigits);
				// The baseline is chosen so the ink height is centred vertically. When both values
				// are digits, hours centre on the line at one third of the height: height 150 and
				// text height 40 give (100 + 40) / 2 = 70.
				int y = (height + textBounds.height()) / 2;
				if(styleMinutes == DISPLAY_STYLE_DIGITS)
				{
					y = ((height * 2 / 3) + textBounds.height()) / 2;
				}
				canvas.drawText(sHour, (width - textBounds.width()) / 2 - diff,
								y, paintHourDigits);
			}

			if(styleMinutes == DISPLAY_STYLE_DIGITS)
			{
				Rect textBounds = new Rect();
				paintMinuteDigits.getTextBounds(sMinute, 0, sMinute.length(), textBounds);
				int diff = getCharacterLeading(sMinute.charAt(0), paintMinuteDigits);
				int y = (height + textBounds.height()) / 2;
				if(styleHours == DISPLAY_STYLE_DIGITS)
				{
					// Stacked minutes centre on the line at two thirds of the height: (200 + 40) /
					// 2 = 120 for the same numbers.
					y = ((height * 4 / 3) + textBounds.height()) / 2;
				}
				canvas.drawText(sMinute, (width - textBounds.width()) / 2 - diff,
								y, paintMinuteDigits);
			}
			else if(styleMinutes == DISPLAY_STYLE_CIRCLE)
			{
				if(styleMarks == DISPLAY_STYLE_SHOW)
				{
					float arcLength = 27;
					// arc for each five-minute-segment
					for(int i = 0; i < (minute / 5); ++i)
					{
						float arcStart = (-90 + (30 * i)) + (leaveAngleMarks / 2);
						canvas.drawArc(bounds, arcStart, arcLength, false, paintCircleMin);
					}
					// arc for the remaining smaller segment
					float arcStart = (-90 + (30 * (minute / 5))) + (leaveAngleMarks / 2);
					float arcLength2 = ((27f * (minute % 5)) / 5f);
					canvas.drawArc(bounds, arcStart, arcLength2, false, paintCircleMin);
				}
				else
				{
					canvas.drawArc(bounds, -90, (minute * 6), false, paintCircleMin);
				}
			}

			if(styleHours == DISPLAY_STYLE_DOT)
			{
				// The dot radius grows with stroke weight: light (0.03) gives 2 * 0.011 + 0.03325
				// = 0.05525 of the bounds height, about 7.1 px at 129.375. The hour dot is 1.33
				// times larger.
				float dotSize = bounds.height() * (((relativeStrokeWidth / 0.015f) * 0.011f) + 0.03325f) * 1.33f;
				// Subtracting 3 maps hour 3 to angle 0 at the right and 12 to the top. Using sine
				// for y runs clockwise because canvas y grows downward, and the raw hour works
				// because the angle repeats every 12.
				float posY = height / 2 + (bounds.height() / 2f) * (float) Math.sin(2 * Math.PI * (hour - 3) / 12.0);
				float posX = width / 2 + (bounds.width() / 2f) * (float) Math.cos(2 * Math.PI * (hour - 3) / 12.0);
				canvas.drawCircle(posX, posY, dotSize, paintHoursDot);
			}

			if(styleMinutes == DISPLAY_STYLE_DOT)
			{
				float dotSize = bounds.height() * (((relativeStrokeWidth / 0.015f) * 0.011f) + 0.03325f);
				float posY = height / 2 + (bounds.height() / 2f) * (float) Math.sin(2 * Math.PI * (minute - 15) / 60.0);
				float posX = width / 2 + (bounds.width() / 2f) * (float) Math.cos(2 * Math.PI * (minute - 15) / 60.0);
				canvas.drawCircle(posX, posY, dotSize, paintMinutesDot);
			}

			if(styleSeconds == DISPLAY_STYLE_DOT)
			{
				float dotSize = bounds.height() * (((relativeStrokeWidth / 0.015f) * 0.011f) + 0.03325f);
				float posY = height / 2 + (bounds.height() / 2f) * (float) Math.sin(2 * Math.PI * (second - 15) / 60.0);
				float posX = width / 2 + (bounds.width() / 2f) * (float) Math.cos(2 * Math.PI * (second - 15) / 60.0);
				canvas.drawCircle(posX, posY, dotSize, paintSecondDot);
			}

			if(logo != null)
			{
				// The logo box has a 3:2 ratio with a height of 20% of the bitmap, inset from the
				// bottom right corner by the gap below the face. For example, height 150 with the
				// face bottom at 139.7 gives a padding of 11 and a 45 by 30 box.
				int logoHeight = (int) (height * 0.2);
				int logoWidth = logoHeight * 3 / 2;
				int padding = height - (int) bounds.bottom;
				logo.setBounds(
						/* left   */ width - logoWidth - padding,
						/* top    */ height - logoHeight - padding,
						/* right  */ width - padding,
						/* bottom */ height - padding);
				logo.draw(canvas);
			}
		}
	}

	/**
	 * Runs before the arcs so they are drawn on top of the disc and ring.
	 */
	private void drawBackground()
	{
		if(styleBackgroundCircle == DISPLAY_STYLE_SHOW)
		{
			// The disc shrinks to the inner edge of the ring or minute track. When a seconds ring
			// surrounds the minute arc, it grows to the minute track's outer edge instead; with
			// neither, it fills the bounds exactly.
			float offset = 0;
			if(styleBackgroundRing == DISPLAY_STYLE_SHOW)
			{
				offset = paintCircleMin.getStrokeWidth() / 2f;
			}
			else if(styleMinutes == DISPLAY_STYLE_CIRCLE)
			{
				if(styleSeconds == DISPLAY_STYLE_CIRCLE)
				{
					offset = - paintCircleMin.getStrokeWidth() / 2f;
				}
				else
				{
					offset = paintCircleMin.getStrokeWidth() / 2f;
				}
			}
			RectF boundsCircle = new RectF(bounds.left + offset,
										   bounds.top + offset,
										   bounds.right - offset,
										   bounds.bottom - offset);
			// A full 360 degree arc with the default fill style paints a solid disc.
			canvas.drawArc(boundsCircle, 0, 360, false, paintBackgroundCircle);
		}

		if(styleBackgroundRing == DISPLAY_STYLE_SHOW)
		{
			if(styleMarks == DISPLAY_STYLE_SHOW)
			{
				float arcLength = 27;
				// arc for each five-minute-segment
				for(int i = 0; i < 12; ++i)
				{
					float arcStart = (-90 + (30 * i)) + (leaveAngleMarks / 2);
					canvas.drawArc(bounds, arcStart, arcLength, false, paintBackgroundRing);
				}
			}
			else
			{
				// Without marks, the ring covers only the part the minute arc has not yet swept.
				// Minute 20 starts it at 30 degrees with a length of 240; when minutes are not an
				// arc, it is a full circle.
				float arcLength = (styleMinutes == DISPLAY_STYLE_CIRCLE ? (360 - (minute * 6)) : 360);
				canvas.drawArc(bounds, (-90 + (minute * 6)), arcLength, false, paintBackgroundRing);
			}
		}
	}

	private void drawMinuteMarks()
	{
		// Draw minute marks only if marks are shown.
		if(styleMarks == DISPLAY_STYLE_SHOW)
		{
			float dotSize = paintCircleMin.getStrokeWidth() / 2f;
			for(int i = 0; i < 60; i += 5)
			{
				float posY = height / 2 + (bounds.height() / 2f) * (float) Math.sin(2 * Math.PI * (i - 15) / 60.0);
				float posX = width / 2 + (bounds.width() / 2f) * (float) Math.cos(2 * Math.PI * (i - 15) / 60.0);
				canvas.drawCircle(posX, posY, dotSize, paintMinuteMarks);
			}
		}
	}

	/**
	 * Measures the ink of "_" followed by the character, minus the two inks measured alone, which
	 * is the blank space the font puts between the two glyphs. Callers subtract it from x
	 * positions so text is centred by its visible ink.
	 */
	private int getCharacterLeading(char c, Paint paint)
	{
		Rect textBounds = new Rect();
		paint.getTextBounds("_", 0, 1, textBounds);
		int widthUnderscore = textBounds.width();
		String strChar = String.valueOf(c);
		paint.getTextBounds(strChar, 0, 1, textBounds);
		int widthCharacter = textBounds.width();
		paint.getTextBounds("_" + strChar, 0, 2, textBounds);
		return textBounds.width() - widthUnderscore - widthCharacter;
	}
}
