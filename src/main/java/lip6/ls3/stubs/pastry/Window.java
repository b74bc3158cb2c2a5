/*
 * Shows a Statistics snapshot in a small Swing frame. Each call to report overwrites the labels.
 * The frame is a three-row grid: node counts down, up and ready; the leaf-set, routing-table and
 * global proximity samples; and a row holding a close button. Closing the frame by the button or
 * by the title bar disposes it.
 */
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

final class Window extends JFrame {

  // implementation constants

  private static final int MILLION = 1000000;

  // components

  private JButton closeButton;
  private JLabel proximityCaption;
  private JLabel leafSetLabel;
  private JLabel routingTableLabel;
  private JLabel globalLabel;
  /**
   * These empty labels flank the close button, which keeps it centred in the button panel's
   * default flow layout.
   */
  private JLabel leftSpacer;
  private JLabel rightSpacer;
  private JLabel nodesCaption;
  private JLabel downLabel;
  private JLabel upLabel;
  private JLabel readyLabel;
  private JPanel nodesPanel;
  private JPanel proximityPanel;
  private JPanel buttonPanel;

  // constructor

  Window() {
    // Components are built and packed before the frame is placed and shown, so it first appears at
    // its final size.
    initComponents();
    setLocation(890, 350);
    setVisible(true);
  }

  // interface

  void report(Statistics statistics) {
    // Only DOWN, UP, READY and LEAF_SET, ROUTING_TABLE, GLOBAL are shown.
    downLabel.setText(""+statistics.getNodes()[Statistics.DOWN]);
    // Each label shows the value's string form; a null sample in the array would show as "null".
    upLabel.setText(""+statistics.getNodes()[Statistics.UP]);
    readyLabel.setText(""+statistics.getNodes()[Statistics.READY]);

    leafSetLabel.setText(""+statistics.getProximity()[Statistics.LEAF_SET]);
    routingTableLabel.setText(""+statistics.getProximity()[Statistics.ROUTING_TABLE]);
    globalLabel.setText(""+statistics.getProximity()[Statistics.GLOBAL]);
  }

  // GUI code

  private void initComponents() {
    nodesPanel = new JPanel();
    nodesCaption = new JLabel();
    downLabel = new JLabel();
    upLabel = new JLabel();
    readyLabel = new JLabel();
    proximityPanel = new JPanel();
    proximityCaption = new JLabel();
    leafSetLabel = new JLabel();
    routingTableLabel = new JLabel();
    globalLabel = new JLabel();
    buttonPanel = new JPanel();
    leftSpacer = new JLabel();
    closeButton = new JButton();
    rightSpacer = new JLabel();

    // Three rows with columns computed; each of the three panels added below takes one row, 5
    // pixels apart horizontally.
    getContentPane().setLayout(new GridLayout(3, 0, 5, 0));

    // The close listener below also disposes the frame, so closing it never exits the program.
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    setTitle("LS3 Pastry monitor");
    setAlwaysOnTop(true);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent evt) {
        exitForm(evt);
      }
    });

    // One row holding a caption and three value cells.
    nodesPanel.setLayout(new GridLayout(1, 4));

    nodesPanel.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
    nodesCaption.setHorizontalAlignment(SwingConstants.CENTER);
    nodesCaption.setText("NODES");
    nodesCaption.setOpaque(true);
    // GridLayout makes every cell equal, sized to the widest preferred width, so cells come out
    // 120 wide and this caption's 50 has no effect.
    nodesCaption.setPreferredSize(new Dimension(50, 20));
    nodesPanel.add(nodesCaption);

    // Without setOpaque(true) a JLabel does not paint its background, so the white would not show.
    downLabel.setBackground(new Color(255, 255, 255));
    downLabel.setHorizontalAlignment(SwingConstants.CENTER);
    downLabel.setText("");
    // The border title names the value, because the label text itself holds only the number.
    downLabel.setBorder(new TitledBorder(null, "down", TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION));
    downLabel.setHorizontalTextPosition(SwingConstants.CENTER);
    downLabel.setOpaque(true);
    downLabel.setPreferredSize(new Dimension(120, 20));
    nodesPanel.add(downLabel);

    upLabel.setBackground(new Color(255, 255, 255));
    upLabel.setHorizontalAlignment(SwingConstants.CENTER);
    upLabel.setBorder(new TitledBorder(null, "up", TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION));
    upLabel.setHorizontalTextPosition(SwingConstants.CENTER);
    upLabel.setOpaque(true);
    upLabel.setPreferredSize(new Dimension(120, 20));
    nodesPanel.add(upLabel);

    readyLabel.setBackground(new Color(255, 255, 255));
    readyLabel.setHorizontalAlignment(SwingConstants.CENTER);
    readyLabel.setBorder(new TitledBorder(null, "ready", TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION));
    readyLabel.setHorizontalTextPosition(SwingConstants.CENTER);
    readyLabel.setOpaque(true);
    readyLabel.setPreferredSize(new Dimension(120, 20));
    nodesPanel.add(readyLabel);

    getContentPane().add(nodesPanel);

    // Laid out like the nodes row, so the proximity cells line up under the count cells.
    proximityPanel.setLayout(new GridLayout(1, 4));

    proximityPanel.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
    proximityCaption.setHorizontalAlignment(SwingConstants.CENTER);
    proximityCaption.setText("PROXIMITY");
    proximityCaption.setOpaque(true);
    proximityCaption.setPreferredSize(new Dimension(50, 20));
    proximityPanel.add(proximityCaption);

    leafSetLabel.setBackground(new Color(255, 255, 255));
    leafSetLabel.setHorizontalAlignment(SwingConstants.CENTER);
    leafSetLabel.setBorder(new TitledBorder(null, "leaf set", TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION));
    leafSetLabel.setHorizontalTextPosition(SwingConstants.CENTER);
    leafSetLabel.setOpaque(true);
    leafSetLabel.setPreferredSize(new Dimension(120, 20));
    proximityPanel.add(leafSetLabel);

    routingTableLabel.setBackground(new Color(255, 255, 255));
    routingTableLabel.setHorizontalAlignment(SwingConstants.CENTER);
    routingTableLabel.setBorder(new TitledBorder(null, "routing table", TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION));
    routingTableLabel.setHorizontalTextPosition(SwingConstants.CENTER);
    routingTableLabel.setOpaque(true);
    routingTableLabel.setPreferredSize(new Dimension(120, 20));
    proximityPanel.add(routingTableLabel);

    globalLabel.setBackground(new Color(255, 255, 255));
    globalLabel.setHorizontalAlignment(SwingConstants.CENTER);
    globalLabel.setBorder(new TitledBorder(null, "gobal", TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION));
    globalLabel.setHorizontalTextPosition(SwingConstants.CENTER);
    globalLabel.setOpaque(true);
    globalLabel.setPreferredSize(new Dimension(120, 20));
    proximityPanel.add(globalLabel);

    getContentPane().add(proximityPanel);

    // With the 10-pixel margin, the button's row matches the insets of the two rows above it.
    buttonPanel.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
    leftSpacer.setPreferredSize(new Dimension(90, 30));
    buttonPanel.add(leftSpacer);

    closeButton.setText("CLOSE");
    closeButton.setPreferredSize(new Dimension(90, 30));
    // Pressing the button disposes the frame, just as closing the window does.
    closeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        closeButtonActionPerformed(evt);
      }
    });

    buttonPanel.add(closeButton);

    rightSpacer.setPreferredSize(new Dimension(90, 30));
    buttonPanel.add(rightSpacer);

    getContentPane().add(buttonPanel);

    // Sizes the frame from the preferred sizes set above before the constructor places it.
    pack();
  }

  private void closeButtonActionPerformed(ActionEvent evt) {
    dispose();
  }

  private void exitForm(WindowEvent evt) {
    dispose();
  }

  public static void main(String[] args) {
    // Opens the frame without calling report, so all value labels stay empty.
    new Window();
  }
}
