/*
 * Shows one gauge for each band of the global AMMS EqualizerControl and applies gauge moves to the
 * device at once. Band levels are restored from and recorded in Config.bandLevels, keyed by center
 * frequency. The constructor only checks that the AMMS equalizer class is present and adds an OK
 * command. initBands must run to create the gauges, and itemStateChanged relies on the arrays it
 * fills; OK returns to the given screen.
 */
package app.ui;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

final class EqualizerForm
	extends Form
	implements
	 CommandListener,
	 ItemStateListener
{
	private Object returnTo;
	private EqualizerControl equalizer;
	private Gauge[] bandGauges;
	private Integer[] bandFreqs;
	private String[] bandLabels;
	private int minLevel;
	private int maxLevel;
	private int levelStep;

	public EqualizerForm(Object returnTo)
		throws ClassNotFoundException
	{
		super(Strings.text[262]);

		this.returnTo = returnTo;
		Class equalizerClass = null;
		try
		{
			// Any Throwable, such as a missing-class error, leaves equalizerClass null, so a
			// missing AMMS reaches the caller as a ClassNotFoundException.
			equalizerClass = Class.forName("javax.microedition.amms.control.audioeffect.EqualizerControl");
		}
		catch (Throwable e) { }
		if (equalizerClass == null)
			throw new ClassNotFoundException();

		addCommand
		 (new Command
		   (Strings.text[40],
		    Command.OK, 1));

		setCommandListener(this);
		setItemStateListener(this);
	}

	public void initBands()
	{
		// The second and later calls do nothing, so bands and gauges are appended only once.
		if (equalizer != null)
			return;

		equalizer = (EqualizerControl)
			GlobalManager.getControl
			 ("javax.microedition.amms.control.audioeffect.EqualizerControl");
		equalizer.setEnabled(true);

		minLevel = equalizer.getMinBandLevel();
		maxLevel = equalizer.getMaxBandLevel();
		// The gauge maximum is one hundredth of the level range: levels from -1200 to 1200 give
		// 24.
		levelStep = (maxLevel - minLevel) / 100;

		bandGauges = new Gauge[equalizer.getNumberOfBands()];
		bandFreqs = new Integer[bandGauges.length];
		bandLabels = new String[bandGauges.length];
		for (int i = 0; i < bandGauges.length; i++)
		{
			bandFreqs[i] = new Integer(equalizer.getCenterFreq(i));
			// A stored level for the same center frequency is pushed to the device; otherwise the
			// device's current level is stored, so the map gets an entry for every band shown.
			Integer savedLevel =
				(Integer)Config.bandLevels.get(bandFreqs[i]);
			if (savedLevel != null)
				equalizer.setBandLevel(savedLevel.intValue(), i);
			else
			{
				savedLevel = new Integer(equalizer.getBandLevel(i));
				Config.bandLevels.put(bandFreqs[i], savedLevel);
			}
			// Frequencies of a million or more get a whole part plus a fraction taken from the
			// thousands: 1500000 gives "1" + ".5", and 60000 gives "60". Each label then takes its
			// unit text and ": ".
			bandLabels[i] =
				((bandFreqs[i].intValue() >= 1000000) ?
					(Integer.toString(bandFreqs[i].intValue() / 1000000) +
					 ((bandFreqs[i].intValue() / 1000) % 1000 > 0 ?
					  Double.toString(((bandFreqs[i].intValue() / 1000) % 1000) / 1000.0).substring(1) : "") +
					 " " + Strings.text[264]) :
					(Integer.toString(bandFreqs[i].intValue() / 1000) +
					 " " + Strings.text[263])
				) + ": ";
			// The start value maps the level linearly onto 0..levelStep: with -1200..1200 and a
			// step of 24, a level of 0 gives 1200*24/2400 = 12.
			bandGauges[i] =
				new Gauge
				 (bandLabels[i] +
				  (savedLevel.intValue() >= 0 ? "+" : "") +
				  Integer.toString(savedLevel.intValue() / 100) +
				  " " + Strings.text[265],
				  true, levelStep,
				  (savedLevel.intValue() - minLevel) * levelStep / (maxLevel - minLevel));
			append(bandGauges[i]);
		}
	}

	public void itemStateChanged(Item item)
	{
		for (int i = 0; i < bandGauges.length; i++)
		{
			if (item == bandGauges[i])
			{
				// Reverses the mapping from initBands: value 12 gives -1200 + 2400*12/24 = 0. The
				// label shows the level divided by 100, with a plus sign when it is not negative.
				int level = minLevel + (maxLevel - minLevel) * bandGauges[i].getValue() / levelStep;
				bandGauges[i].setLabel
				 (bandLabels[i] + (level >= 0 ? "+" : "") + Integer.toString(level / 100) + " " + Strings.text[265]);
				equalizer.setBandLevel(level, i);
				Config.bandLevels.put(bandFreqs[i], new Integer(level));
				return;
			}
		}
	}

	public void commandAction(Command c, Displayable s)
	{
		AppContext.navigator.show(returnTo);
	}
}
