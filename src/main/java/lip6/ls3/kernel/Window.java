package lip6.ls3.kernel;

import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * A simple class for displaying instrumentation indicators.
 * 
 */

final class Window extends JFrame {

	private static final int MILLION = 1000000;
	
	// reference to engine instance
	private static final Engine engine = Engine.getInstance(); 
	
    private JButton jButton1;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel13;
    private JLabel jLabel14;
    private JLabel jLabel15;
    private JLabel jLabel16;
    private JLabel jLabel17;
    private JLabel jLabel18;
    private JLabel jLabel19;
    private JLabel jLabel20;
    private JLabel jLabel21;
    private JLabel jLabel22;
    private JLabel jLabel23;
    private JLabel jLabel24;
    private JLabel jLabel25;
    private JLabel jLabel26;
    private JPanel jPanel2;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JPanel jPanel7;
    
    /**
     * The components are built before the frame is shown, so it appears already laid out. It is
     * placed with its top-left corner at x 890, y 0.
     */
    Window() {
    	
        initComponents();
        setLocation(890,0);
        setVisible(true);
    }
   
    /**
     * Memory values are bytes divided by 1024*1024 and truncated, so 157286400 bytes shows as 150
     * MB.
     */
    void report(Statistics stats) {
    	
		// The label fields map to the grid built in initComponents. jLabel6, 7 and 8 are the
		// virtual, elapsed and speedup cells of the TIME row. jLabel14, 15 and 16 are the EVENTS
		// row, jLabel20, 21 and 22 the THREADS row, and jLabel24, 25 and 26 the MEMORY row.
		this.jLabel6.setText(
				stats.getTimeString()[Statistics.VIRTUAL]);
		this.jLabel7.setText(
				stats.getTimeString()[Statistics.REAL]);		
		// The average is shown plain and the instantaneous value in brackets, the same layout the
		// throughput cell uses.
		this.jLabel8.setText(
				stats.getSpeedupString()[Statistics.AVERAGE]
				 + "   [" + stats.getSpeedupString()[Statistics.INSTANTANEOUS] + "]");				

		this.jLabel14.setText(
				stats.getEvents()[Statistics.DELIVERED] + "");
		this.jLabel15.setText(
				stats.getEvents()[Statistics.REMAINING] + " - " +
				stats.getEvents()[Statistics.PHASED]);
		
		long delivery = stats.getDeliverySpeed()[Statistics.AVERAGE];
		long peak = stats.getDeliverySpeed()[Statistics.INSTANTANEOUS];
		
		String unit = "/s";
		
		// Scaling is decided by the delivery rate alone, and the peak follows the same unit. A
		// delivery of 9999 with a peak of 50000 stays in /s. A delivery of 25678 with a peak of
		// 31999 shows "25K/s [31K/s]" because integer division truncates.
		if (delivery >= 10*1000) {
			
			unit = "K/s";
			delivery /= 1000;
			peak /= 1000;
		}

		String speed = delivery + unit + " [" + peak + unit + "]";
		this.jLabel16.setText(speed);
		
		this.jLabel20.setText(
				stats.getThreads()[Statistics.RUNNING] + "");
		this.jLabel21.setText(
				stats.getThreads()[Statistics.SIMULTANEOUS] + "");
		
		// The average row is shown plain and the instantaneous row in brackets. In each row,
		// EXPECTED is printed before MAXIMUM.
		String thread = stats.getParallelism()[Statistics.AVERAGE][Statistics.EXPECTED] + " - "
		 + stats.getParallelism()[Statistics.AVERAGE][Statistics.MAXIMUM];
		thread += "  [" + stats.getParallelism()[Statistics.INSTANTANEOUS][Statistics.EXPECTED] + " - "
		 + stats.getParallelism()[Statistics.INSTANTANEOUS][Statistics.MAXIMUM] + "]";
		this.jLabel22.setText(thread);

		// used memory
		this.jLabel24.setText(stats.getMemory()[Statistics.USED]/Statistics.MEGA + " MB");
		
		// total memory
		this.jLabel25.setText(stats.getMemory()[Statistics.TOTAL]/Statistics.MEGA + " MB");
		
		// max memory
		this.jLabel26.setText(stats.getMemory()[Statistics.MAXMEM]/Statistics.MEGA + " MB");
    }
   
    private void initComponents() {
        jPanel2 = new javax.swing.JPanel();
        jLabel5 = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();
        jLabel7 = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        jPanel4 = new javax.swing.JPanel();
        jLabel13 = new javax.swing.JLabel();
        jLabel14 = new javax.swing.JLabel();
        jLabel15 = new javax.swing.JLabel();
        jLabel16 = new javax.swing.JLabel();
        jPanel6 = new javax.swing.JPanel();
        jLabel19 = new javax.swing.JLabel();
        jLabel20 = new javax.swing.JLabel();
        jLabel21 = new javax.swing.JLabel();
        jLabel22 = new javax.swing.JLabel();
        jPanel7 = new javax.swing.JPanel();
        jLabel23 = new javax.swing.JLabel();
        jLabel24 = new javax.swing.JLabel();
        jLabel25 = new javax.swing.JLabel();
        jLabel26 = new javax.swing.JLabel();
        jPanel5 = new javax.swing.JPanel();
        jLabel17 = new javax.swing.JLabel();
        jButton1 = new javax.swing.JButton();
        jLabel18 = new javax.swing.JLabel();

        // Five rows and zero columns give one full-width row per panel: time, events, threads,
        // memory and the button bar. The third argument is the horizontal gap.
        getContentPane().setLayout(new GridLayout(5, 0, 5, 0));

        // Both this setting and the listener below dispose the frame. Closing the window never
        // calls System.exit, whereas STOP does.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("LS3 kernel monitor");
        setAlwaysOnTop(true);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                exitForm(evt);
            }
        });

        // Each row holds a caption followed by three value cells.
        jPanel2.setLayout(new GridLayout(1, 4));

        jPanel2.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
        jLabel5.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel5.setText("TIME");
        jLabel5.setPreferredSize(new java.awt.Dimension(50, 20));
        // A JLabel paints its background only when opaque. Without this the white backgrounds set
        // on the value cells would not show.
        jLabel5.setOpaque(true);
        jPanel2.add(jLabel5);

        jLabel6.setBackground(new java.awt.Color(255, 255, 255));
        jLabel6.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // The cell stays blank until the first report() call.
        jLabel6.setText("");
        jLabel6.setBorder(new TitledBorder(null, "virtual", 
        TitledBorder.CENTER, TitledBorder.DEFAULT_JUSTIFICATION));
        jLabel6.setPreferredSize(new java.awt.Dimension(120, 20));
        jLabel6.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jLabel6.setOpaque(true);
        jPanel2.add(jLabel6);

        jLabel7.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel7.setBackground(new java.awt.Color(255, 255, 255));
        jLabel7.setPreferredSize(new java.awt.Dimension(120, 20));
        jLabel7.setBorder(new TitledBorder(null, "elapsed", 
        TitledBorder.CENTER, TitledBorder.DEFAULT_JUSTIFICATION));
        jLabel7.setOpaque(true);
        jLabel7.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jPanel2.add(jLabel7);

        jLabel8.setBackground(new java.awt.Color(255, 255, 255));
        jLabel8.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel8.setBorder(new TitledBorder(null, "speedup", 
        TitledBorder.CENTER, TitledBorder.DEFAULT_JUSTIFICATION));
        jLabel8.setPreferredSize(new java.awt.Dimension(120, 20));
        jLabel8.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jLabel8.setOpaque(true);
        jPanel2.add(jLabel8);

        getContentPane().add(jPanel2);

        jPanel4.setLayout(new GridLayout(1, 4));

        jPanel4.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
        jLabel13.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel13.setText("EVENTS");
        jLabel13.setPreferredSize(new java.awt.Dimension(50, 20));
        jLabel13.setOpaque(true);
        jPanel4.add(jLabel13);

        jLabel14.setBackground(new java.awt.Color(255, 255, 255));
        jLabel14.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel14.setBorder(new TitledBorder(null, "delivered", 
        TitledBorder.CENTER, TitledBorder.DEFAULT_JUSTIFICATION));
        jLabel14.setPreferredSize(new java.awt.Dimension(120, 20));
        jLabel14.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jLabel14.setOpaque(true);
        jPanel4.add(jLabel14);

        jLabel15.setBackground(new java.awt.Color(255, 255, 255));
        jLabel15.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel15.setBorder(new TitledBorder(null, "remaining", 
        TitledBorder.CENTER, TitledBorder.DEFAULT_JUSTIFICATION));
        jLabel15.setPreferredSize(new java.awt.Dimension(120, 20));
        jLabel15.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jLabel15.setOpaque(true);
        jPanel4.add(jLabel15);

        jLabel16.setBackground(new java.awt.Color(255, 255, 255));
        jLabel16.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel16.setBorder(new TitledBorder(null, "throughput", 
        TitledBorder.CENTER, TitledBorder.DEFAULT_JUSTIFICATION));
        jLabel16.setPreferredSize(new java.awt.Dimension(120, 20));
        jLabel16.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jLabel16.setOpaque(true);
        jPanel4.add(jLabel16);

        getContentPane().add(jPanel4);

        jPanel6.setLayout(new GridLayout(1, 4));

        jPanel6.setBorder(new javax.swing.border.EmptyBorder(new java.awt.Insets(10, 10, 10, 10)));
        jLabel19.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel19.setText("THREADS");
        jLabel19.setPreferredSize(new java.awt.Dimension(50, 20));
        jLabel19.setOpaque(true);
        jPanel6.add(jLabel19);

        jLabel20.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel20.setBackground(new java.awt.Color(255, 255, 255));
        jLabel20.setPreferredSize(new java.awt.Dimension(120, 20));
        jLabel20.setBorder(new TitledBorder(null, "running", 
        TitledBorder.CENTER, TitledBorder.DEFAULT_JUSTIFICATION));
        jLabel20.setOpaque(true);
        jLabel20.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jPanel6.add(jLabel20);

        jLabel21.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel21.setBackground(new java.awt.Color(255, 255, 255));
        jLabel21.setPreferredSize(new java.awt.Dimension(120, 20));
        jLabel21.setBorder(new TitledBorder(null, "parallelism", 
        TitledBorder.CENTER, TitledBorder.DEFAULT_JUSTIFICATION));
        jLabel21.setOpaque(true);
        jLabel21.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jPanel6.add(jLabel21);

        jLabel22.setBackground(new java.awt.Color(255, 255, 255));
        jLabel22.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel22.setBorder(new TitledBorder(null, "potential", 
        TitledBorder.CENTER, TitledBorder.DEFAULT_JUSTIFICATION));
        jLabel22.setPreferredSize(new java.awt.Dimension(120, 20));
        jLabel22.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jLabel22.setOpaque(true);
        jPanel6.add(jLabel22);

        getContentPane().add(jPanel6);

        jPanel7.setLayout(new GridLayout(1, 4));

        jPanel7.setBorder(new javax.swing.border.EmptyBorder(new java.awt.Insets(10, 10, 10, 10)));
        jLabel23.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel23.setText("MEMORY");
        jLabel23.setPreferredSize(new java.awt.Dimension(50, 20));
        jLabel23.setOpaque(true);
        jPanel7.add(jLabel23);

        jLabel24.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel24.setBackground(new java.awt.Color(255, 255, 255));
        jLabel24.setPreferredSize(new java.awt.Dimension(120, 20));
        jLabel24.setBorder(new TitledBorder(null, "used", 
        TitledBorder.CENTER, TitledBorder.DEFAULT_JUSTIFICATION));
        jLabel24.setOpaque(true);
        jLabel24.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jPanel7.add(jLabel24);

        jLabel25.setBackground(new java.awt.Color(255, 255, 255));
        jLabel25.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel25.setBorder(new TitledBorder(null, "total", 
        TitledBorder.CENTER, TitledBorder.DEFAULT_JUSTIFICATION));
        jLabel25.setPreferredSize(new java.awt.Dimension(120, 20));
        jLabel25.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jLabel25.setOpaque(true);
        jPanel7.add(jLabel25);

        jLabel26.setBackground(new java.awt.Color(255, 255, 255));
        jLabel26.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel26.setBorder(new TitledBorder(null, "maximum", 
        TitledBorder.CENTER, TitledBorder.DEFAULT_JUSTIFICATION));
        jLabel26.setPreferredSize(new java.awt.Dimension(120, 20));
        jLabel26.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jLabel26.setOpaque(true);
        jPanel7.add(jLabel26);

        getContentPane().add(jPanel7);

        jPanel5.setBorder(new javax.swing.border.EmptyBorder(new java.awt.Insets(10, 10, 10, 10)));
        // This empty label and the one after the button pad the button bar so that STOP sits
        // between two equal spacers.
        jLabel17.setPreferredSize(new java.awt.Dimension(90, 30));
        jPanel5.add(jLabel17);

        jButton1.setText("STOP");
        jButton1.setPreferredSize(new java.awt.Dimension(90, 30));
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jPanel5.add(jButton1);

        jLabel18.setPreferredSize(new java.awt.Dimension(90, 30));
        jPanel5.add(jLabel18);

        getContentPane().add(jPanel5);

        // pack() sizes the frame from the preferred sizes, so it must come after every component
        // has been added.
        pack();
    }

    /**
     * This ends the whole JVM, not just the monitor window.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {

        System.exit(0);
    }

    /**
     * Only this frame is released; the process is not ended here.
     */
    private void exitForm(java.awt.event.WindowEvent evt) {

        dispose();
    }

    /**
     * The window opens on its own with every value cell blank, since report() is never called
     * here.
     */
    public static void main(String args[]) { 

    	// launching the window
        new Window();
    }
}
