/*
 * Builds three fixed sample charts of five pie slices each, all with empty labels. Each slice gets
 * paints made from one PieColor.
 */
package dk.daldelia.android.ui.charts;

public class DummyData {
    /**
     * This shared static array is refilled with new ChartData objects on every call and returned
     * itself, so all callers hold the same array.
     */
    private static ChartData[] charts = new ChartData[3];

    private static PieChartDataSet createDataSet(int value, String percentageLabel, PieColor color) {
        // PaintSet takes (dark, light) while PieColor stores (light, dark), so the fields are
        // passed by name to keep them in the right slots.
        return new PieChartDataSet(value, percentageLabel, new PaintSet(color.dark, color.light));
    }

    public static ChartData[] getDummyCharts() {
        charts[0] = new ChartData();
        // Slice values total 63000; chart 2 uses the same values with GREEN and DARKBLUE swapped.
        charts[0].setDataSet(new PieChartDataSet[] {
                createDataSet(12000, "", PieColor.GREEN),
                createDataSet(22000, "", PieColor.LIGHTBLUE),
                createDataSet(15000, "", PieColor.BLUE),
                createDataSet(5000, "", PieColor.DARKBLUE),
                createDataSet(9000, "", PieColor.PINK)
        });

        charts[1] = new ChartData();
        // Slice values total 25000.
        charts[1].setDataSet(new PieChartDataSet[] {
                createDataSet(1000, "", PieColor.SDCGREEN),
                createDataSet(4000, "", PieColor.SDCLIGHTBLUE),
                createDataSet(6000, "", PieColor.SDCBLUE),
                createDataSet(5000, "", PieColor.SDCDARKBLUE),
                createDataSet(9000, "", PieColor.SDCPINK)
        });

        charts[2] = new ChartData();
        charts[2].setDataSet(new PieChartDataSet[] {
                createDataSet(12000, "", PieColor.DARKBLUE),
                createDataSet(22000, "", PieColor.LIGHTBLUE),
                createDataSet(15000, "", PieColor.BLUE),
                createDataSet(5000, "", PieColor.GREEN),
                createDataSet(9000, "", PieColor.PINK)
        });
        return charts;
    }
    enum PieColor {
        GREEN(0xff97f2d1, 0xff00d68f),
        LIGHTBLUE(0xff92f0ff, 0xff2dbec9),
        BLUE(0xff9cbff7, 0xff0063ce),
        DARKBLUE(0xffd0aef4, 0xff7300d8),
        PINK(0xffeca8f4, 0xffc209d1),
        SDCGREEN(0xff74edc1, 0xff187754),
        SDCLIGHTBLUE(0xff76f4f4, 0xff176c78),
        SDCBLUE(0xff75c1ea, 0xff184c77),
        SDCDARKBLUE(0xff8191ea, 0xff182377),
        SDCPINK(0xffc58fef, 0xff521877);

        /**
         * The first constant argument is stored as light and the second as dark.
         */
        PieColor(int light, int dark) {
            this.light = light;
            this.dark = dark;
        }

        int light,dark;

        public int getLight() {
            return light;
        }

        public int getDark() {
            return dark;
        }
    }
}
