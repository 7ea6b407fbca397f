package seltevo.billing.module.admin.licview;

import seltevo.billing.common.TimeUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.util.Calendar;

import javax.swing.JPanel;

/**
 * Tile that draws contract usage as bar width and license date state as bar height. It is red on
 * overrun or expiry, yellow at the exact limit or on the expiry day, and green otherwise.
 */
final class ModulesLicenseInfo extends JPanel {
    // Название модуля
    private String moduleName;
    // Дата актульности лицензии
    private Calendar moduleDateAvail;
    // Количество контрактов, разрешенных по лицензии
    private int moduleMaxClient;
    // Текущее количество контрактов
    private int moduleCurClient;

    // константы цветов и прочего ->
    private static final Color COLORBACK = new Color(192, 192, 255);
    private static final Color COLORAVAIL = new Color(127, 127, 255);

    private static final Color COLORNORMAL = new Color(127, 255, 127);
    private static final Color COLORWARN = new Color(255, 255, 127);
    private static final Color COLORERR = new Color(255, 127, 127);

    private static final Color COLORTEXT = new Color(0, 0, 0);

    /**
     * This is computed once when the class loads, so a client left open past midnight keeps
     * comparing against the earlier day.
     */
    private static final Calendar now = TimeUtils.clear_HOUR_MIN_MIL_SEC(Calendar.getInstance());
    // <-

    ModulesLicenseInfo(String moduleName, Calendar moduleDateAvail, int moduleCurClient, int moduleMaxClient) {
        // Устанавливаем преданные данные
        this.moduleName = moduleName;
        // The time fields are cleared so the equals test against now in paintComponent can match
        // on the same day.
        this.moduleDateAvail = TimeUtils.clear_HOUR_MIN_MIL_SEC(moduleDateAvail);
        this.moduleCurClient = moduleCurClient;
        this.moduleMaxClient = moduleMaxClient;

        setMinimumSize(new Dimension(200, 200));
        setPreferredSize(new Dimension(200, 200));

        setBackground(COLORBACK);

        setToolTipText(getToolTip());
    }

    @Override
    public String toString() {
        // A max of 0 means no contract limit and prints as #, e.g. [ name : 5 / # : date ].
        return "[ " + moduleName + " : " + moduleCurClient + " / " +
                (moduleMaxClient != 0 ? moduleMaxClient : "#") + " : " +
                TimeUtils.formatDate(moduleDateAvail) + " ]";
    }

    public String getToolTip() {
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        sb.append("<b>Модуль: </b>").append(moduleName);
        sb.append("<br/><b>Контракты: </b>").append(moduleCurClient).append(" из ").
                append(moduleMaxClient != 0 ? moduleMaxClient : "<i>неограничено</i>");
        sb.append("<br/><b>Срок лицензии: </b>").append(TimeUtils.formatDate(moduleDateAvail));
        sb.append("</html>");

        return sb.toString();
    }

    @Override
    public void paintComponent(Graphics g) {
        // Выделяемые переменные
        int fiswidth, fisheight; // доступные ширина и высота
        int availwidth, availheight; // доступная
        int currwidth, currheight; // текущая

        super.paintComponent(g);

        // доступная ширина и высота
        fiswidth = getWidth();
        fisheight = getHeight();

        // доступная ширина и высота для использования
        availwidth = (int) (fiswidth * 0.8);
        availheight = (int) (fisheight * 0.8);

        boolean serror = false, swarning = false;

        // Высчитываем текущие значения
        currwidth = currheight = 0;
        /* Высчитываем width:
        доступная ширина основного цвета на некоторую часть меньше, ее мы раскрашиваем
        в зависимости от процента использованных ресурсов
        */
        if (moduleMaxClient == 0) {
            // Ограничение контрактов отсутствует
            if (moduleCurClient > 0) {
                // Заняты 90% ресурсов
                currwidth = (int) (availwidth * 0.9);
            } else { // не раскрашиваем
                currwidth = 0;
            }
        } else if (moduleCurClient == moduleMaxClient) {
            // Все ресурсы использованы, но ошибки нет
            swarning = true;
            currwidth = availwidth;
        } else if (moduleCurClient > moduleMaxClient) {
            // Выделение ресурсов за границами лицензии
            serror = true;
            currwidth = (int) (availwidth * 1.1); // превышаем на 10% границу для обозначения
        } else { // ресурсы не исчерпаны и в пределах доступного
            // Division is done in double so small ratios don't truncate to 0. For example, 30 of
            // 120 contracts on a 160 px bar gives 40 px.
            currwidth = (int) ((double) moduleCurClient / (double) moduleMaxClient * availwidth);
        }

        /* Высчитываем height:
        высота указывает на текущую дату. Штраф начисляется в 2 случаях:
        1) Текущая дата равна дате, указанной в лицензии - это на грани жизни и смерти.
        2) Текущая дата больше дате, указанной в лицензии - модуль недоступен + показание на 10%
        вне зоны "доступности".

         Иначе указатель будет находится на середине доступности ресурса.
         */
        if (moduleDateAvail.equals(now)) {
            swarning = true;
            currheight = availheight;
        } else if (moduleDateAvail.before(now)) {
            serror = true;
            currheight = (int) (availheight * 1.1); // превышаем на 10% границу для обозначения
        } else {
            currheight = (int) (0.5 * availheight);
        }

        // минимальный размер указателя, чтобы он был виден
        if (currheight == 0) {
            // A zero-size bar would be invisible, so at least 10 px is drawn.
            currheight = 10;
        }
        if (currwidth == 0) {
            currwidth = 10;
        }

        // Заполняем доступно
        g.setColor(COLORAVAIL);
        // The rectangle starts availheight above the bottom edge. Its height argument runs past
        // the tile and is clipped at the component bounds.
        g.fillRect(0, fisheight - availheight, availwidth, fisheight - 0);
        // заполняем использованно
        if (serror) {
            // The error colour wins when both the warning and error flags are set.
            g.setColor(COLORERR);
        } else if (swarning) {
            g.setColor(COLORWARN);
        } else {
            g.setColor(COLORNORMAL);
        }
        g.fillRect(0, fisheight - currheight, currwidth, fisheight - 0);
        // рисуем края
        g.setColor(COLORAVAIL);
        g.drawRect(0, fisheight - availheight, availwidth, fisheight - 0);
        // Doubled lines on the left and bottom edges form the axes.
        g.drawLine(0, 0, 0, fisheight);
        g.drawLine(1, 0, 1, fisheight);
        g.drawLine(0, fisheight - 1, fiswidth, fisheight - 1);
        g.drawLine(0, fisheight - 1 - 1, fiswidth, fisheight - 1 - 1);

        g.setColor(COLORTEXT);
        // Выводим текстом - даты и клиенты
        g.drawString(moduleMaxClient != 0 ? String.valueOf(moduleMaxClient) : "#",
                availwidth + 2, fisheight - 2);
        // The height of # serves as one text line, so the current count is drawn one line above
        // the maximum.
        Rectangle2D r = g.getFontMetrics().getStringBounds("#", g);

        g.drawString(String.valueOf(moduleCurClient),
                currwidth + 2, (int) (fisheight - 2 - r.getHeight()));

        // Today's date sits just above the height bar, and the expiry date just above the
        // available area.
        g.drawString(TimeUtils.formatDate(now), 2, fisheight - currheight - 2);
        g.drawString(TimeUtils.formatDate(moduleDateAvail), 2, fisheight - availheight - 2);

        // Название модуля
        r = g.getFontMetrics().getStringBounds(moduleName, g);
        // The module name is centred horizontally near the top of the tile.
        g.drawString(moduleName, (int) ((fiswidth - r.getWidth()) / 2), (int) (5 + r.getHeight()));
    }
}
