package lip6.ls3.stubs.pastry;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Swing monitor that displays one Statistics snapshot at a time: node counts and the three
 * proximity samples.
 */
final class Window extends JFrame {

  // implementation constants

  private static final int MILLION = 1000000;

  // components

  private JButton jButton1;
  private JLabel jLabel13;
  private JLabel jLabel14;
  private JLabel jLabel15;
  private JLabel jLabel16;
  private JLabel jLabel17;
  private JLabel jLabel18;
  private JLabel jLabel5;
  private JLabel jLabel6;
  private JLabel jLabel7;
  private JLabel jLabel8;
  private JPanel jPanel2;
  private JPanel jPanel4;
  private JPanel jPanel5;

  // constructor

  Window() {
    initComponents();
    // Fixed screen position, in pixels.
    setLocation(890, 350);
    setVisible(true);
  }

  // interface

  void report(Statistics statistics) {
    // Only DOWN, UP, READY and LEAF_SET, ROUTING_TABLE, GLOBAL are shown.
    jLabel6.setText(""+statistics.getNodes()[Statistics.DOWN]);
    jLabel7.setText(""+statistics.getNodes()[Statistics.UP]);
    jLabel8.setText(""+statistics.getNodes()[Statistics.READY]);

    jLabel14.setText(""+statistics.getProximity()[Statistics.LEAF_SET]);
    jLabel15.setText(""+statistics.getProximity()[Statistics.ROUTING_TABLE]);
    jLabel16.setText(""+statistics.getProximity()[Statistics.GLOBAL]);
  }

  // GUI code

  private void initComponents() {
    jPanel2 = new JPanel();
    jLabel5 = new JLabel();
    jLabel6 = new JLabel();
    jLabel7 = new JLabel();
    jLabel8 = new JLabel();
    jPanel4 = new JPanel();
    jLabel13 = new JLabel();
    jLabel14 = new JLabel();
    jLabel15 = new JLabel();
    jLabel16 = new JLabel();
    jPanel5 = new JPanel();
    jLabel17 = new JLabel();
    jButton1 = new JButton();
    jLabel18 = new JLabel();

    // Three equal rows: node counts, proximity, and the close button.
    getContentPane().setLayout(new GridLayout(3, 0, 5, 0));

    // Closing disposes only this frame; the simulation keeps running. The window listener below
    // disposes as well.
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    setTitle("LS3 Pastry monitor");
    setAlwaysOnTop(true);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent evt) {
        exitForm(evt);
      }
    });

    jPanel2.setLayout(new GridLayout(1, 4));

    jPanel2.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
    jLabel5.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel5.setText("NODES");
    jLabel5.setOpaque(true);
    // GridLayout sizes every cell to the widest preferred width. Each row is therefore packed to
    // 4*120 plus 20 for the border, which is 500 pixels.
    jLabel5.setPreferredSize(new Dimension(50, 20));
    jPanel2.add(jLabel5);

    jLabel6.setBackground(new Color(255, 255, 255));
    jLabel6.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel6.setText("");
    jLabel6.setBorder(new TitledBorder(null, "down", TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION));
    jLabel6.setHorizontalTextPosition(SwingConstants.CENTER);
    jLabel6.setOpaque(true);
    jLabel6.setPreferredSize(new Dimension(120, 20));
    jPanel2.add(jLabel6);

    jLabel7.setBackground(new Color(255, 255, 255));
    jLabel7.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel7.setBorder(new TitledBorder(null, "up", TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION));
    jLabel7.setHorizontalTextPosition(SwingConstants.CENTER);
    jLabel7.setOpaque(true);
    jLabel7.setPreferredSize(new Dimension(120, 20));
    jPanel2.add(jLabel7);

    jLabel8.setBackground(new Color(255, 255, 255));
    jLabel8.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel8.setBorder(new TitledBorder(null, "ready", TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION));
    jLabel8.setHorizontalTextPosition(SwingConstants.CENTER);
    jLabel8.setOpaque(true);
    jLabel8.setPreferredSize(new Dimension(120, 20));
    jPanel2.add(jLabel8);

    getContentPane().add(jPanel2);

    jPanel4.setLayout(new GridLayout(1, 4));

    jPanel4.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
    jLabel13.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel13.setText("PROXIMITY");
    jLabel13.setOpaque(true);
    jLabel13.setPreferredSize(new Dimension(50, 20));
    jPanel4.add(jLabel13);

    jLabel14.setBackground(new Color(255, 255, 255));
    jLabel14.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel14.setBorder(new TitledBorder(null, "leaf set", TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION));
    jLabel14.setHorizontalTextPosition(SwingConstants.CENTER);
    jLabel14.setOpaque(true);
    jLabel14.setPreferredSize(new Dimension(120, 20));
    jPanel4.add(jLabel14);

    jLabel15.setBackground(new Color(255, 255, 255));
    jLabel15.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel15.setBorder(new TitledBorder(null, "routing table", TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION));
    jLabel15.setHorizontalTextPosition(SwingConstants.CENTER);
    jLabel15.setOpaque(true);
    jLabel15.setPreferredSize(new Dimension(120, 20));
    jPanel4.add(jLabel15);

    jLabel16.setBackground(new Color(255, 255, 255));
    jLabel16.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel16.setBorder(new TitledBorder(null, "gobal", TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION));
    jLabel16.setHorizontalTextPosition(SwingConstants.CENTER);
    jLabel16.setOpaque(true);
    jLabel16.setPreferredSize(new Dimension(120, 20));
    jPanel4.add(jLabel16);

    getContentPane().add(jPanel4);

    // The default FlowLayout is used here, with blank 90x30 labels flanking the button.
    jPanel5.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
    jLabel17.setPreferredSize(new Dimension(90, 30));
    jPanel5.add(jLabel17);

    jButton1.setText("CLOSE");
    jButton1.setPreferredSize(new Dimension(90, 30));
    jButton1.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jButton1ActionPerformed(evt);
      }
    });

    jPanel5.add(jButton1);

    jLabel18.setPreferredSize(new Dimension(90, 30));
    jPanel5.add(jLabel18);

    getContentPane().add(jPanel5);

    pack();
  }

  /**
   * Same effect as closing the window.
   */
  private void jButton1ActionPerformed(ActionEvent evt) {
    dispose();
  }

  private void exitForm(WindowEvent evt) {
    dispose();
  }

  /**
   * Opens the monitor with empty values; nothing is ever reported to it.
   */
  public static void main(String[] args) {
    new Window();
  }
}
