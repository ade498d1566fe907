/*
 * Turns a pressure reading into a condensing temperature in Fahrenheit by looking it up in one of
 * six pressure-to-temperature tables, chosen by coolant name. It then subtracts to give superheat
 * (measured suction temperature minus that value) or subcool (that value minus measured liquid
 * temperature). The measured temperatures arrive in Celsius and are turned into Fahrenheit by
 * ToFahrenheit before the subtraction, so both results are Fahrenheit differences. Each table is
 * rebuilt on every lookup and the class has no fields, so callers may call the methods in any
 * order. The remaining helpers convert single values between Celsius and Fahrenheit and can format
 * them with a unit suffix.
 */
package com.evdafen.rongjau_lin.blwdt.utilities;

import java.util.Map;
import java.util.TreeMap;

/**
 * Holds only static methods and no fields; nothing here depends on an instance.
 */
public class TemperatureUtility {

    /**
     * Returns the suction temperature in Fahrenheit minus the condensing temperature looked up for
     * pressure and coolant. Example with "R-410a", pressure 120 and suction 10: the lookup yields
     * 45.0, 10 °C becomes 50.0 °F, and the result is 5.0. A negative result means the suction
     * reading is below the looked-up temperature. A null coolant throws NullPointerException
     * inside the lookup.
     */
    public static float getSuperheat(float pressure, float suction, String coolant)	{
        // Each coolant string selects a whole table here, so the same pressure gives different
        // results for different coolants.
        float condensingTemp = getCondensingTemperature(pressure, coolant);
        // suction is treated as Celsius. Converting it here puts both operands in Fahrenheit,
        // since the tables hold Fahrenheit values.
        float temp = TemperatureUtility.ToFahrenheit(suction);
        // Operand order matters: a suction reading above the table value gives a positive result,
        // and swapping the operands gives the getSubcool formula instead.
        return temp - condensingTemp;
    }

    /**
     * Mirror of getSuperheat with the operands swapped: condensing temperature minus the liquid
     * temperature in Fahrenheit. Example with "R-410a", pressure 300 and liquid 35: 300 falls
     * between keys 296.2 and 318.3, so the lookup returns 100.0; 35 °C is 95.0 °F, and the result
     * is 5.0.
     */
    public static float getSubcool(float pressure, float liquid, String coolant) {
        float condensingTemp = getCondensingTemperature(pressure, coolant);
        // liquid is treated as Celsius, like suction in getSuperheat.
        float temp = TemperatureUtility.ToFahrenheit(liquid);
        // Positive when the liquid reading is colder than the looked-up temperature. If pressure
        // is above every key of the table, condensingTemp is 0, and the result is just the negated
        // liquid temperature in Fahrenheit.
        return condensingTemp - temp;
    }

    /* Returns the Condensing Temperature in Fahrenheit */
    private static float getCondensingTemperature(float pressure, String coolant) {

        // Selection is by exact, case-sensitive string match, and equals is called on coolant, so
        // coolant must not be null.
        Map<Float, Float> conversionTable;
        if (coolant.equals("R-410a")) {
            conversionTable = R410aConversionTable();
        }
        else if (coolant.equals("R-407c")) {
            conversionTable = R407cConversionTable();
        }
        else if (coolant.equals("R-134a")) {
            conversionTable = R134aConversionTable();
        }
        else if (coolant.equals("R-404a")) {
            conversionTable = R404aConversionTable();
        }
        else if (coolant.equals("R-407a")) {
            conversionTable = R407aConversionTable();
        }
        else {
            // Default branch: any name other than the five listed, including differently cased
            // spellings such as "r-410a", uses the R22 table instead of failing.
            conversionTable = R22ConversionTable();
        }

        // TreeMap's keySet iterates keys in ascending order, whatever order the puts ran in, so
        // the first key at or above pressure is the smallest such key. This is a ceiling lookup
        // with no interpolation. Example in the R-410a table: pressure 120 skips 119.1 and stops
        // at 130.9, returning 45.0. Any pressure at or below the smallest key returns the table's
        // lowest temperature; for example, 5 in R-410a gives -40.0.
        for (float key : conversionTable.keySet()) {
            // The comparison is >=, so a pressure exactly equal to a key returns that key's own
            // temperature: 119.1 in R-410a gives 40.0, not 45.0. Cost is linear in table size, up
            // to 441 rows for R407a.
            if ((key) >= pressure) {
                return conversionTable.get(key);
            }
        }
        // Reached only when pressure is above every key in the chosen table, for example above
        // 647.2 for R-410a, or when pressure is NaN, since every comparison with NaN is false.
        // Callers then receive 0 as the condensing temperature.
        return 0;
    }

    /**
     * Builds a new 441-row table on each call, from pressure 3.93 at -40.0 °F to 640.04 at 180.0
     * °F in 0.5-degree steps. These are the finest steps of the six tables, so every result from
     * this table is a multiple of 0.5.
     */
    private static Map<Float, Float> R407aConversionTable() {
        // Double-brace initialisation: an anonymous TreeMap subclass whose instance initializer
        // runs the puts below during construction. The TreeMap sorts by key, so the order of the
        // puts does not affect lookup. If a key were repeated, the later put would replace the
        // earlier value.
        TreeMap<Float, Float> R407a = new TreeMap<Float, Float>() {
            {
                // Each put maps a pressure key to the Fahrenheit temperature returned for any
                // pressure above the previous key and up to this one. Since 3.93 is the smallest
                // key, every pressure up to 3.93 yields -40.0.
                put(3.93f, -40.0f);
                put(4.17f, -39.5f);
                put(4.41f, -39.0f);
                put(4.66f, -38.5f);
                put(4.9f, -38.0f);
                put(5.15f, -37.5f);
                put(5.4f, -37.0f);
                put(5.66f, -36.5f);
                put(5.92f, -36.0f);
                put(6.18f, -35.5f);
                put(6.44f, -35.0f);
                put(6.7f, -34.5f);
                put(6.97f, -34.0f);
                put(7.24f, -33.5f);
                put(7.51f, -33.0f);
                put(7.79f, -32.5f);
                put(8.07f, -32.0f);
                put(8.35f, -31.5f);
                put(8.63f, -31.0f);
                put(8.92f, -30.5f);
                put(9.21f, -30.0f);
                put(9.5f, -29.5f);
                put(9.79f, -29.0f);
                put(10.09f, -28.5f);
                put(10.39f, -28.0f);
                put(10.69f, -27.5f);
                put(11.0f, -27.0f);
                put(11.31f, -26.5f);
                put(11.62f, -26.0f);
                put(11.93f, -25.5f);
                put(12.25f, -25.0f);
                put(12.57f, -24.5f);
                put(12.89f, -24.0f);
                put(13.22f, -23.5f);
                put(13.55f, -23.0f);
                put(13.88f, -22.5f);
                put(14.21f, -22.0f);
                put(14.55f, -21.5f);
                put(14.89f, -21.0f);
                put(15.24f, -20.5f);
                put(15.58f, -20.0f);
                put(15.93f, -19.5f);
                put(16.29f, -19.0f);
                put(16.64f, -18.5f);
                put(17.0f, -18.0f);
                put(17.37f, -17.5f);
                put(17.73f, -17.0f);
                put(18.1f, -16.5f);
                put(18.47f, -16.0f);
                put(18.85f, -15.5f);
                put(19.23f, -15.0f);
                put(19.61f, -14.5f);
                put(20.0f, -14.0f);
                put(20.39f, -13.5f);
                put(20.78f, -13.0f);
                put(21.18f, -12.5f);
                put(21.58f, -12.0f);
                put(21.98f, -11.5f);
                put(22.38f, -11.0f);
                put(22.79f, -10.5f);
                put(23.21f, -10.0f);
                put(23.62f, -9.5f);
                put(24.04f, -9.0f);
                put(24.47f, -8.5f);
                put(24.9f, -8.0f);
                put(25.33f, -7.5f);
                put(25.76f, -7.0f);
                put(26.2f, -6.5f);
                put(26.64f, -6.0f);
                put(27.09f, -5.5f);
                put(27.53f, -5.0f);
                put(27.99f, -4.5f);
                put(28.44f, -4.0f);
                put(28.9f, -3.5f);
                put(29.37f, -3.0f);
                put(29.84f, -2.5f);
                put(30.31f, -2.0f);
                put(30.78f, -1.5f);
                put(31.26f, -1.0f);
                put(31.74f, -0.5f);
                put(32.23f, 0.0f);
                put(32.72f, 0.5f);
                put(33.22f, 1.0f);
                put(33.72f, 1.5f);
                put(34.22f, 2.0f);
                put(34.73f, 2.5f);
                put(35.24f, 3.0f);
                put(35.75f, 3.5f);
                put(36.27f, 4.0f);
                put(36.79f, 4.5f);
                put(37.32f, 5.0f);
                put(37.85f, 5.5f);
                put(38.38f, 6.0f);
                put(38.92f, 6.5f);
                put(39.47f, 7.0f);
                put(40.02f, 7.5f);
                put(40.57f, 8.0f);
                put(41.12f, 8.5f);
                put(41.68f, 9.0f);
                put(42.25f, 9.5f);
                put(42.82f, 10.0f);
                put(43.39f, 10.5f);
                put(43.97f, 11.0f);
                put(44.55f, 11.5f);
                put(45.14f, 12.0f);
                put(45.73f, 12.5f);
                put(46.32f, 13.0f);
                put(46.92f, 13.5f);
                put(47.52f, 14.0f);
                put(48.13f, 14.5f);
                put(48.75f, 15.0f);
                put(49.36f, 15.5f);
                put(49.99f, 16.0f);
                put(50.61f, 16.5f);
                put(51.24f, 17.0f);
                put(51.88f, 17.5f);
                put(52.52f, 18.0f);
                put(53.16f, 18.5f);
                put(53.81f, 19.0f);
                put(54.47f, 19.5f);
                put(55.13f, 20.0f);
                put(55.79f, 20.5f);
                put(56.46f, 21.0f);
                put(57.13f, 21.5f);
                put(57.81f, 22.0f);
                put(58.5f, 22.5f);
                put(59.18f, 23.0f);
                put(59.88f, 23.5f);
                put(60.57f, 24.0f);
                put(61.28f, 24.5f);
                put(61.98f, 25.0f);
                put(62.7f, 25.5f);
                put(63.41f, 26.0f);
                put(64.14f, 26.5f);
                put(64.87f, 27.0f);
                put(65.6f, 27.5f);
                put(66.34f, 28.0f);
                put(67.08f, 28.5f);
                put(67.83f, 29.0f);
                put(68.58f, 29.5f);
                put(69.34f, 30.0f);
                put(70.1f, 30.5f);
                put(70.87f, 31.0f);
                put(71.64f, 31.5f);
                put(72.42f, 32.0f);
                put(73.21f, 32.5f);
                put(74.0f, 33.0f);
                put(74.79f, 33.5f);
                put(75.59f, 34.0f);
                put(76.4f, 34.5f);
                put(77.21f, 35.0f);
                put(78.03f, 35.5f);
                put(78.85f, 36.0f);
                put(79.68f, 36.5f);
                put(80.51f, 37.0f);
                put(81.35f, 37.5f);
                put(82.19f, 38.0f);
                put(83.04f, 38.5f);
                put(83.9f, 39.0f);
                put(84.76f, 39.5f);
                put(85.63f, 40.0f);
                put(86.5f, 40.5f);
                put(87.38f, 41.0f);
                put(88.26f, 41.5f);
                put(89.15f, 42.0f);
                put(90.04f, 42.5f);
                put(90.94f, 43.0f);
                put(91.85f, 43.5f);
                put(92.76f, 44.0f);
                put(93.68f, 44.5f);
                put(94.61f, 45.0f);
                put(95.54f, 45.5f);
                put(96.47f, 46.0f);
                put(97.41f, 46.5f);
                put(98.36f, 47.0f);
                put(99.31f, 47.5f);
                put(100.27f, 48.0f);
                put(101.24f, 48.5f);
                put(102.21f, 49.0f);
                put(103.19f, 49.5f);
                put(104.17f, 50.0f);
                put(105.16f, 50.5f);
                put(106.16f, 51.0f);
                put(107.16f, 51.5f);
                put(108.17f, 52.0f);
                put(109.19f, 52.5f);
                put(110.21f, 53.0f);
                put(111.23f, 53.5f);
                put(112.27f, 54.0f);
                put(113.31f, 54.5f);
                put(114.35f, 55.0f);
                put(115.41f, 55.5f);
                put(116.47f, 56.0f);
                put(117.53f, 56.5f);
                put(118.6f, 57.0f);
                put(119.68f, 57.5f);
                put(120.77f, 58.0f);
                put(121.86f, 58.5f);
                put(122.96f, 59.0f);
                put(124.06f, 59.5f);
                put(125.17f, 60.0f);
                put(126.29f, 60.5f);
                put(127.41f, 61.0f);
                put(128.54f, 61.5f);
                put(129.68f, 62.0f);
                put(130.83f, 62.5f);
                put(131.98f, 63.0f);
                put(133.14f, 63.5f);
                put(134.3f, 64.0f);
                put(135.47f, 64.5f);
                put(136.65f, 65.0f);
                put(137.84f, 65.5f);
                put(139.03f, 66.0f);
                put(140.23f, 66.5f);
                put(141.43f, 67.0f);
                put(142.65f, 67.5f);
                put(143.86f, 68.0f);
                put(145.09f, 68.5f);
                put(146.33f, 69.0f);
                put(147.57f, 69.5f);
                put(148.81f, 70.0f);
                put(150.07f, 70.5f);
                put(151.33f, 71.0f);
                put(152.6f, 71.5f);
                put(153.88f, 72.0f);
                put(155.16f, 72.5f);
                put(156.45f, 73.0f);
                put(157.75f, 73.5f);
                put(159.06f, 74.0f);
                put(160.37f, 74.5f);
                put(161.69f, 75.0f);
                put(163.02f, 75.5f);
                put(164.35f, 76.0f);
                put(165.69f, 76.5f);
                put(167.04f, 77.0f);
                put(168.4f, 77.5f);
                put(169.77f, 78.0f);
                put(171.14f, 78.5f);
                put(172.52f, 79.0f);
                put(173.91f, 79.5f);
                put(175.3f, 80.0f);
                put(176.7f, 80.5f);
                put(178.12f, 81.0f);
                put(179.53f, 81.5f);
                put(180.96f, 82.0f);
                put(182.39f, 82.5f);
                put(183.83f, 83.0f);
                put(185.28f, 83.5f);
                put(186.74f, 84.0f);
                put(188.2f, 84.5f);
                put(189.68f, 85.0f);
                put(191.16f, 85.5f);
                put(192.65f, 86.0f);
                put(194.14f, 86.5f);
                put(195.65f, 87.0f);
                put(197.16f, 87.5f);
                put(198.68f, 88.0f);
                put(200.21f, 88.5f);
                put(201.74f, 89.0f);
                put(203.29f, 89.5f);
                put(204.84f, 90.0f);
                put(206.4f, 90.5f);
                put(207.97f, 91.0f);
                put(209.55f, 91.5f);
                put(211.13f, 92.0f);
                put(212.73f, 92.5f);
                put(214.33f, 93.0f);
                put(215.94f, 93.5f);
                put(217.56f, 94.0f);
                put(219.19f, 94.5f);
                put(220.82f, 95.0f);
                put(222.47f, 95.5f);
                put(224.12f, 96.0f);
                put(225.78f, 96.5f);
                put(227.45f, 97.0f);
                put(229.13f, 97.5f);
                put(230.81f, 98.0f);
                put(232.51f, 98.5f);
                put(234.21f, 99.0f);
                put(235.93f, 99.5f);
                put(237.65f, 100.0f);
                put(239.38f, 100.5f);
                put(241.12f, 101.0f);
                put(242.86f, 101.5f);
                put(244.62f, 102.0f);
                put(246.38f, 102.5f);
                put(248.16f, 103.0f);
                put(249.94f, 103.5f);
                put(251.73f, 104.0f);
                put(253.53f, 104.5f);
                put(255.34f, 105.0f);
                put(257.16f, 105.5f);
                put(258.99f, 106.0f);
                put(260.83f, 106.5f);
                put(262.67f, 107.0f);
                put(264.53f, 107.5f);
                put(266.39f, 108.0f);
                put(268.26f, 108.5f);
                put(270.15f, 109.0f);
                put(272.04f, 109.5f);
                put(273.94f, 110.0f);
                put(275.85f, 110.5f);
                put(277.77f, 111.0f);
                put(279.7f, 111.5f);
                put(281.64f, 112.0f);
                put(283.59f, 112.5f);
                put(285.54f, 113.0f);
                put(287.51f, 113.5f);
                put(289.49f, 114.0f);
                put(291.47f, 114.5f);
                put(293.47f, 115.0f);
                put(295.47f, 115.5f);
                put(297.49f, 116.0f);
                put(299.51f, 116.5f);
                put(301.55f, 117.0f);
                put(303.59f, 117.5f);
                put(305.64f, 118.0f);
                put(307.71f, 118.5f);
                put(309.78f, 119.0f);
                put(311.86f, 119.5f);
                put(313.96f, 120.0f);
                put(316.06f, 120.5f);
                put(318.17f, 121.0f);
                put(320.3f, 121.5f);
                put(322.43f, 122.0f);
                put(324.57f, 122.5f);
                put(326.72f, 123.0f);
                put(328.89f, 123.5f);
                put(331.06f, 124.0f);
                put(333.24f, 124.5f);
                put(335.44f, 125.0f);
                put(337.64f, 125.5f);
                put(339.86f, 126.0f);
                put(342.08f, 126.5f);
                put(344.31f, 127.0f);
                put(346.56f, 127.5f);
                put(348.81f, 128.0f);
                put(351.08f, 128.5f);
                put(353.36f, 129.0f);
                put(355.64f, 129.5f);
                put(357.94f, 130.0f);
                put(360.25f, 130.5f);
                put(362.57f, 131.0f);
                put(364.9f, 131.5f);
                put(367.24f, 132.0f);
                put(369.59f, 132.5f);
                put(371.95f, 133.0f);
                put(374.32f, 133.5f);
                put(376.71f, 134.0f);
                put(379.1f, 134.5f);
                put(381.5f, 135.0f);
                put(383.92f, 135.5f);
                put(386.35f, 136.0f);
                put(388.78f, 136.5f);
                put(391.23f, 137.0f);
                put(393.69f, 137.5f);
                put(396.16f, 138.0f);
                put(398.65f, 138.5f);
                put(401.14f, 139.0f);
                put(403.64f, 139.5f);
                put(406.16f, 140.0f);
                put(408.69f, 140.5f);
                put(411.22f, 141.0f);
                put(413.77f, 141.5f);
                put(416.33f, 142.0f);
                put(418.91f, 142.5f);
                put(421.49f, 143.0f);
                put(424.09f, 143.5f);
                put(426.69f, 144.0f);
                put(429.31f, 144.5f);
                put(431.94f, 145.0f);
                put(434.58f, 145.5f);
                put(437.24f, 146.0f);
                put(439.9f, 146.5f);
                put(442.58f, 147.0f);
                put(445.26f, 147.5f);
                put(447.96f, 148.0f);
                put(450.68f, 148.5f);
                put(453.4f, 149.0f);
                put(456.14f, 149.5f);
                put(458.88f, 150.0f);
                put(461.64f, 150.5f);
                put(464.41f, 151.0f);
                put(467.2f, 151.5f);
                put(469.99f, 152.0f);
                put(472.8f, 152.5f);
                put(475.62f, 153.0f);
                put(478.45f, 153.5f);
                put(481.29f, 154.0f);
                put(484.15f, 154.5f);
                put(487.02f, 155.0f);
                put(489.9f, 155.5f);
                put(492.79f, 156.0f);
                put(495.69f, 156.5f);
                put(498.61f, 157.0f);
                put(501.54f, 157.5f);
                put(504.48f, 158.0f);
                put(507.43f, 158.5f);
                put(510.4f, 159.0f);
                put(513.38f, 159.5f);
                put(516.37f, 160.0f);
                put(519.37f, 160.5f);
                put(522.39f, 161.0f);
                put(525.41f, 161.5f);
                put(528.45f, 162.0f);
                put(531.5f, 162.5f);
                put(534.57f, 163.0f);
                put(537.64f, 163.5f);
                put(540.73f, 164.0f);
                put(543.83f, 164.5f);
                put(546.94f, 165.0f);
                put(550.06f, 165.5f);
                put(553.2f, 166.0f);
                put(556.35f, 166.5f);
                put(559.5f, 167.0f);
                put(562.67f, 167.5f);
                put(565.85f, 168.0f);
                put(569.04f, 168.5f);
                put(572.25f, 169.0f);
                put(575.46f, 169.5f);
                put(578.68f, 170.0f);
                put(581.91f, 170.5f);
                put(585.15f, 171.0f);
                put(588.4f, 171.5f);
                put(591.65f, 172.0f);
                put(594.92f, 172.5f);
                put(598.18f, 173.0f);
                put(601.46f, 173.5f);
                put(604.73f, 174.0f);
                put(608.01f, 174.5f);
                put(611.28f, 175.0f);
                put(614.55f, 175.5f);
                put(617.8f, 176.0f);
                put(621.04f, 176.5f);
                put(624.25f, 177.0f);
                put(627.41f, 177.5f);
                put(630.5f, 178.0f);
                put(633.49f, 178.5f);
                put(636.27f, 179.0f);
                put(638.67f, 179.5f);
                // Largest key: pressures above 640.04 find no match, and getCondensingTemperature
                // falls through to 0.
                put(640.04f, 180.0f);
            }
        };
        // Declared as Map, but the object is the sorted subclass, and getCondensingTemperature's
        // first-match loop depends on that ascending key order.
        return R407a;
    }

    /**
     * Table used for any coolant name not matched earlier. Its step size varies: 5 degrees from
     * -60.0 to -20.0, 2 degrees from -20.0 to 0.0, 1 degree from 0.0 to 50.0, then 5 degrees again
     * up to 155.0. Lookup resolution therefore differs by range.
     */
    private static Map<Float, Float> R22ConversionTable() {
        // Same anonymous sorted-map construction as R407aConversionTable, built anew on each call.
        TreeMap<Float, Float> R22Conversion = new TreeMap<Float, Float>() {
            {
                // Keys start below zero, so negative pressure inputs still resolve. Pressure -5
                // skips -11.9, -9.2 and -6.1, stops at -2.7, and gives -45.0.
                put(-11.9f, -60.0f);
                put(-9.2f, -55.0f);
                put(-6.1f, -50.0f);
                put(-2.7f, -45.0f);
                put(0.6f, -40.0f);
                put(2.6f, -35.0f);
                put(4.9f, -30.0f);
                put(7.5f, -25.0f);
                put(10.2f, -20.0f);
                // In the 2-degree band, pressure 12.0 skips 11.4 and stops at 12.6, returning
                // -16.0.
                put(11.4f, -18.0f);
                put(12.6f, -16.0f);
                put(13.9f, -14.0f);
                put(15.2f, -12.0f);
                put(16.5f, -10.0f);
                put(17.9f, -8.0f);
                put(19.4f, -6.0f);
                put(20.9f, -4.0f);
                put(22.4f, -2.0f);
                // From here to 84.1 each row is one degree, so a pressure of 24.5 lands on 24.8
                // and returns 1.0.
                put(24.0f, 0.0f);
                put(24.8f, 1.0f);
                put(25.7f, 2.0f);
                put(26.5f, 3.0f);
                put(27.4f, 4.0f);
                put(28.3f, 5.0f);
                put(29.1f, 6.0f);
                put(30.0f, 7.0f);
                put(31.0f, 8.0f);
                put(31.9f, 9.0f);
                put(32.8f, 10.0f);
                put(33.8f, 11.0f);
                put(34.8f, 12.0f);
                put(35.8f, 13.0f);
                put(36.8f, 14.0f);
                put(37.8f, 15.0f);
                put(38.8f, 16.0f);
                put(39.9f, 17.0f);
                put(40.9f, 18.0f);
                put(42.0f, 19.0f);
                put(43.1f, 20.0f);
                put(44.2f, 21.0f);
                put(45.3f, 22.0f);
                put(46.5f, 23.0f);
                put(47.6f, 24.0f);
                put(48.8f, 25.0f);
                put(50.0f, 26.0f);
                put(51.2f, 27.0f);
                put(52.4f, 28.0f);
                put(53.7f, 29.0f);
                put(54.9f, 30.0f);
                put(56.2f, 31.0f);
                put(57.5f, 32.0f);
                put(58.8f, 33.0f);
                put(60.2f, 34.0f);
                put(61.5f, 35.0f);
                put(62.9f, 36.0f);
                put(64.3f, 37.0f);
                put(65.7f, 38.0f);
                put(67.1f, 39.0f);
                put(68.6f, 40.0f);
                put(70.0f, 41.0f);
                put(71.5f, 42.0f);
                put(73.0f, 43.0f);
                put(74.5f, 44.0f);
                put(76.1f, 45.0f);
                put(77.6f, 46.0f);
                put(79.2f, 47.0f);
                put(80.8f, 48.0f);
                put(82.4f, 49.0f);
                put(84.1f, 50.0f);
                // The step widens back to 5 degrees: any pressure from just above 84.1 up to 92.6,
                // such as 85, returns 55.0.
                put(92.6f, 55.0f);
                put(101.6f, 60.0f);
                put(111.3f, 65.0f);
                put(121.5f, 70.0f);
                put(132.2f, 75.0f);
                put(143.7f, 80.0f);
                put(155.7f, 85.0f);
                put(168.4f, 90.0f);
                put(181.9f, 95.0f);
                put(196.0f, 100.0f);
                put(210.8f, 105.0f);
                put(226.4f, 110.0f);
                put(242.8f, 115.0f);
                put(260.0f, 120.0f);
                put(278.1f, 125.0f);
                put(297.0f, 130.0f);
                put(316.7f, 135.0f);
                put(337.4f, 140.0f);
                put(359.1f, 145.0f);
                put(381.7f, 150.0f);
                // Largest key: a pressure above 405.4 with this table yields 0.
                put(405.4f, 155.0f);
            }
        };

        return R22Conversion;
    }

    /**
     * 40 rows in 5-degree steps, from 11.1 at -40.0 to 647.2 at 155.0, so every result from this
     * table is a multiple of 5.
     */
    private static Map<Float, Float> R410aConversionTable(){
        // Same anonymous sorted-map construction as R407aConversionTable, built anew on each call.
        TreeMap<Float, Float> R410aConversion = new TreeMap<Float, Float>() {
            {
                // Pressures at or below 11.1, including negative ones, all map to -40.0, the
                // lowest temperature held.
                put(11.1f, -40.0f);
                put(14.5f, -35.0f);
                put(18.2f, -30.0f);
                put(22.3f, -25.0f);
                put(26.7f, -20.0f);
                put(31.6f, -15.0f);
                put(36.9f, -10.0f);
                put(42.6f, -5.0f);
                put(48.8f, 0.0f);
                put(55.6f, 5.0f);
                put(62.8f, 10.0f);
                put(70.6f, 15.0f);
                put(79.0f, 20.0f);
                put(88.0f, 25.0f);
                put(97.7f, 30.0f);
                put(108.0f, 35.0f);
                put(119.1f, 40.0f);
                put(130.9f, 45.0f);
                put(143.4f, 50.0f);
                put(156.7f, 55.0f);
                put(170.9f, 60.0f);
                put(185.9f, 65.0f);
                put(201.9f, 70.0f);
                put(218.7f, 75.0f);
                put(236.6f, 80.0f);
                put(255.4f, 85.0f);
                put(275.3f, 90.0f);
                put(296.2f, 95.0f);
                put(318.3f, 100.0f);
                put(341.6f, 105.0f);
                put(366.0f, 110.0f);
                put(391.7f, 115.0f);
                put(418.6f, 120.0f);
                put(446.9f, 125.0f);
                put(476.5f, 130.0f);
                put(507.6f, 135.0f);
                put(540.2f, 140.0f);
                put(574.2f, 145.0f);
                put(609.9f, 150.0f);
                // Largest key: above 647.2 the lookup falls through to 0.
                put(647.2f, 155.0f);
            }
        };

        return R410aConversion;
    }

    /**
     * 43 rows in 5-degree steps, from -4.4 at -40.0 to 522.2 at 170.0.
     */
    private static Map<Float, Float> R407cConversionTable(){

        // Same anonymous sorted-map construction as the other tables, so ascending iteration holds
        // here too.
        TreeMap<Float, Float> R407cConversion = new TreeMap<Float, Float>() {
            {
                // The first key is negative, so a pressure of -2 skips -4.4, stops at -0.7, and
                // gives -35.0.
                put(-4.4f, -40.0f);
                put(-0.7f, -35.0f);
                put(1.7f, -30.0f);
                put(4.0f, -25.0f);
                put(6.5f, -20.0f);
                put(9.3f, -15.0f);
                put(12.4f, -10.0f);
                put(15.8f, -5.0f);
                put(19.4f, 0.0f);
                put(23.5f, 5.0f);
                put(27.9f, 10.0f);
                put(32.6f, 15.0f);
                put(37.8f, 20.0f);
                put(43.4f, 25.0f);
                put(49.5f, 30.0f);
                put(56.0f, 35.0f);
                put(63.0f, 40.0f);
                put(70.6f, 45.0f);
                put(78.7f, 50.0f);
                put(87.3f, 55.0f);
                put(96.6f, 60.0f);
                put(106.6f, 65.0f);
                put(117.1f, 70.0f);
                put(128.4f, 75.0f);
                put(140.4f, 80.0f);
                put(153.2f, 85.0f);
                put(166.7f, 90.0f);
                put(181.0f, 95.0f);
                put(196.2f, 100.0f);
                put(212.3f, 105.0f);
                put(229.4f, 110.0f);
                put(247.3f, 115.0f);
                put(266.3f, 120.0f);
                put(286.4f, 125.0f);
                put(307.5f, 130.0f);
                put(329.7f, 135.0f);
                put(353.2f, 140.0f);
                put(377.8f, 145.0f);
                put(403.8f, 150.0f);
                put(431.1f, 155.0f);
                put(459.9f, 160.0f);
                put(490.3f, 165.0f);
                // Largest key: pressures above 522.2 yield 0.
                put(522.2f, 170.0f);
            }
        };

        return R407cConversion;
    }

    /**
     * 49 rows in 5-degree steps, from -14.8 at -40.0 to 488.9 at 200.0. Its 240-degree span is the
     * widest of the six tables.
     */
    private static Map<Float, Float> R134aConversionTable() {
        // Same anonymous sorted-map construction as the other tables, built anew on each call.
        TreeMap<Float, Float> R134aConversion = new TreeMap<Float, Float>() {
            {
                // Example: pressure 16 skips 15.0, stops at 18.4, and returns 20.0; pressure 15.0
                // itself returns 15.0.
                put(-14.8f, -40.0f);
                put(-12.5f, -35.0f);
                put(-9.9f, -30.0f);
                put(-6.9f, -25.0f);
                put(-3.7f, -20.0f);
                put(-0.1f, -15.0f);
                put(1.9f, -10.0f);
                put(4.1f, -5.0f);
                put(6.5f, 0.0f);
                put(9.1f, 5.0f);
                put(11.9f, 10.0f);
                put(15.0f, 15.0f);
                put(18.4f, 20.0f);
                put(22.1f, 25.0f);
                put(26.1f, 30.0f);
                put(30.4f, 35.0f);
                put(35.0f, 40.0f);
                put(40.0f, 45.0f);
                put(45.4f, 50.0f);
                put(51.2f, 55.0f);
                put(57.4f, 60.0f);
                put(64.0f, 65.0f);
                put(71.1f, 70.0f);
                put(78.6f, 75.0f);
                put(86.7f, 80.0f);
                put(95.2f, 85.0f);
                put(104.3f, 90.0f);
                put(113.9f, 95.0f);
                put(124.1f, 100.0f);
                put(134.9f, 105.0f);
                put(146.4f, 110.0f);
                put(158.4f, 115.0f);
                put(171.1f, 120.0f);
                put(184.5f, 125.0f);
                put(198.7f, 130.0f);
                put(213.5f, 135.0f);
                put(229.2f, 140.0f);
                put(245.6f, 145.0f);
                put(262.9f, 150.0f);
                put(281.0f, 155.0f);
                put(300.0f, 160.0f);
                put(319.9f, 165.0f);
                put(340.8f, 170.0f);
                put(362.7f, 175.0f);
                put(385.6f, 180.0f);
                put(409.7f, 185.0f);
                put(434.9f, 190.0f);
                put(461.3f, 195.0f);
                // Largest key: above 488.9 the lookup returns 0.
                put(488.9f, 200.0f);
            }
        };

        return R134aConversion;
    }

    /**
     * 40 rows in 5-degree steps, from 4.8 at -40.0 to 490.0 at 155.0.
     */
    private static Map<Float, Float> R404aConversionTable(){
        // Same anonymous sorted-map construction as the other tables, built anew on each call.
        TreeMap<Float, Float> R404a= new TreeMap<Float, Float>() {
            {
                // Pressures up to 4.8, including negative ones, all map to -40.0.
                put(4.8f, -40.0f);
                put(7.4f, -35.0f);
                put(10.2f, -30.0f);
                put(13.3f, -25.0f);
                put(16.7f, -20.0f);
                put(20.4f, -15.0f);
                put(24.4f, -10.0f);
                put(28.8f, -5.0f);
                put(33.6f, 0.0f);
                put(38.7f, 5.0f);
                put(44.2f, 10.0f);
                put(50.2f, 15.0f);
                put(56.6f, 20.0f);
                put(63.5f, 25.0f);
                put(70.8f, 30.0f);
                put(78.7f, 35.0f);
                put(87.1f, 40.0f);
                put(96.1f, 45.0f);
                put(105.7f, 50.0f);
                put(115.9f, 55.0f);
                put(126.7f, 60.0f);
                put(138.2f, 65.0f);
                put(150.3f, 70.0f);
                put(163.2f, 75.0f);
                put(176.8f, 80.0f);
                put(191.2f, 85.0f);
                put(206.4f, 90.0f);
                put(222.3f, 95.0f);
                put(239.2f, 100.0f);
                put(256.9f, 105.0f);
                put(275.6f, 110.0f);
                put(295.1f, 115.0f);
                put(315.7f, 120.0f);
                put(337.3f, 125.0f);
                put(359.9f, 130.0f);
                put(383.6f, 135.0f);
                put(408.4f, 140.0f);
                put(434.4f, 145.0f);
                put(461.6f, 150.0f);
                // Largest key: above 490.0 the lookup returns 0.
                put(490.0f, 155.0f);
            }
        };

        return R404a;
    }

    ////////////////// Temperature conversions ///////////////////////////
    public static float ToFahrenheit(float celsius)
    {
        // Celsius to Fahrenheit in float arithmetic. 9.0f / 5.0f is 1.8f, so 25 gives 77.0 and -40
        // gives -40.0. getSuperheat and getSubcool reach this overload because their inputs are
        // float.
        return (9.0f / 5.0f) * celsius + 32.0f;
    }

    /**
     * Double overload of the same formula, used by ConvertAndFormat and ConvertDouble. Java picks
     * it for double arguments, so 20.0 yields 68.0.
     */
    public static double ToFahrenheit(double celsius) {
        return (9.0 / 5.0) * celsius + 32.0;
    }

    public static float ToCelsius(float fahrenheit) {
        // Inverse of ToFahrenheit: it divides by 1.8 instead of multiplying by 9/5, so 77 gives
        // 25.0. Float rounding can make a round trip through both methods differ from the input in
        // the last bits.
        return (fahrenheit - 32.0f) / 1.8f;
    }

    public static double ToCelsius(double fahrenheit)
    {
        // Double version of the inverse: 212.0 gives 100.0, and -40.0 maps to itself, the one
        // point where both scales agree.
        return (fahrenheit - 32.0) / 1.8;
    }

    /**
     * Takes a Celsius value and a unit code. Only the exact string "F" triggers conversion. Any
     * other code, including "C", lowercase "f" or null, leaves the number unchanged but still
     * appends that code after the degree sign.
     */
    public static String ConvertAndFormat(String units, double temperature)
    {
        double value = temperature;
        // Calling equals on the literal keeps a null units from throwing; null simply skips
        // conversion.
        if ("F".equals(units)) {
            value = ToFahrenheit(value);
        }
        // Rounds to one decimal place using the default locale, so the decimal separator can be a
        // comma on some systems. Example: ("F", 20.0) converts to 68.0 and returns "68.0 °F";
        // ("C", 21.46) returns "21.5 °C"; null units produce a string ending in "°null".
        return String.format("%.1f", value) + " °" + units;
    }

    /**
     * Same conversion rule as ConvertAndFormat, but it returns the number unrounded so callers can
     * compute with it. ("F", 100.0) returns 212.0, and any other units value returns the input as
     * is.
     */
    public static double ConvertDouble(String units, double temperature) {
        double value = temperature;
        if ("F".equals(units)) {
            value = ToFahrenheit(value);
        }
        // With any units other than "F", this is exactly the temperature passed in, still in
        // Celsius.
        return value;
    }

}
