/*
 * Immutable value for one storm-warning answer: the constructor sets all four fields once and the
 * getters only read them. Equality and hashing cover every field, so two answers with the same
 * count, distance, direction and period are equal and hash alike.
 */
package app.weather;

import java.util.Objects;

/**
 * One storm-warning answer: how many lightnings were reported within the asked radius, the
 * distance (km) and compass direction to the nearest one, and the period (minutes) they cover.
 */
public class WeatherDetails {
    private final int number;
    private final double distance;
    private final String direction;
    private final int period;

    public WeatherDetails(int number, double distance, String direction, int period) {
        this.number = number;
        this.distance = distance;
        this.direction = direction;
        this.period = period;
    }

    public int getNumber() {
        return number;
    }

    public double getDistance() {
        return distance;
    }

    public String getDirection() {
        return direction;
    }

    public int getPeriod() {
        return period;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WeatherDetails)) return false;
        WeatherDetails other = (WeatherDetails) o;
        // Double.compare treats NaN as equal to NaN and tells 0.0 from -0.0, which matches how
        // Objects.hash in hashCode boxes the distance, so equal objects always get equal hashes.
        return number == other.number && Double.compare(distance, other.distance) == 0
                && Objects.equals(direction, other.direction) && period == other.period;
    }

    @Override
    public int hashCode() {
        return Objects.hash(number, distance, direction, period);
    }

    @Override
    public String toString() {
        return "WeatherDetails{number=" + number + ", distance=" + distance + ", direction=" + direction
                + ", period=" + period + "}";
    }
}
