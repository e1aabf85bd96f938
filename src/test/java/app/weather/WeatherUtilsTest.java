/*
 * Checks the degrees-and-minutes conversion, including negative input, and the condition ranges
 * that pick icon and art drawables.
 */
package app.weather;

import static org.junit.Assert.assertEquals;

import com.jaltenor.sokar.stormwarning.R;

import org.junit.Test;

public class WeatherUtilsTest {
    @Test
    public void decimalDegreesBecomeDegreesAndMinutes() {
        assertEquals(51.462, WeatherUtils.coordinateToMinutes(51.77), 1e-9);
        // The int cast truncates toward zero: -19.41 gives degrees -19 and a fraction of -0.41,
        // times 60 is -24.6, divided by 100 is -0.246, for a total of -19.246.
        assertEquals(-19.246, WeatherUtils.coordinateToMinutes(-19.41), 1e-9);
    }

    @Test
    public void conditionIdRangesPickTheirDrawables() {
        assertEquals(R.drawable.ic_storm, WeatherUtils.getIconResource(211));
        assertEquals(R.drawable.ic_light_rain, WeatherUtils.getIconResource(301));
        // 511 is tested because condition() sends it to snow before the 5xx rain range can claim
        // it; 520 shows that the rest of 5xx stays rain.
        assertEquals(R.drawable.art_snow, WeatherUtils.getArtResource(511));
        assertEquals(R.drawable.art_rain, WeatherUtils.getArtResource(520));
        assertEquals(R.drawable.ic_fog, WeatherUtils.getIconResource(741));
        assertEquals(R.drawable.art_clear, WeatherUtils.getArtResource(800));
        assertEquals(R.drawable.ic_light_clouds, WeatherUtils.getIconResource(801));
        assertEquals(R.drawable.art_clouds, WeatherUtils.getArtResource(804));
    }
}
