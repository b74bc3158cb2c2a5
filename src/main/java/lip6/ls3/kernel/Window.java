/*
 * Builds a small Swing monitor frame and fills it with engine indicators taken from a Statistics
 * object. The constructor calls initComponents() to create five stacked rows (time, events,
 * threads, memory and a STOP button), then places and shows the frame. Each call to report()
 * overwrites only the value labels, so it must come after construction, once the labels exist.
 * Closing the frame disposes only this window, while STOP ends the whole JVM.
 */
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
	
    /**
     * Each of the four indicator rows holds one caption label followed by three value labels.
     * report() rewrites only the value labels; the captions and the two button spacers keep the
     * fixed text set in initComponents().
     */
    private JButton stopButton;
    private JLabel timeCaption;
    private JLabel virtualLabel;
    private JLabel elapsedLabel;
    private JLabel speedupLabel;
    private JLabel eventsCaption;
    private JLabel deliveredLabel;
    private JLabel remainingLabel;
    private JLabel throughputLabel;
    private JLabel leftSpacer;
    private JLabel rightSpacer;
    private JLabel threadsCaption;
    private JLabel runningLabel;
    private JLabel parallelismLabel;
    private JLabel potentialLabel;
    private JLabel memoryCaption;
    private JLabel usedLabel;
    private JLabel totalLabel;
    private JLabel maximumLabel;
    private JPanel timePanel;
    private JPanel eventsPanel;
    private JPanel buttonPanel;
    private JPanel threadsPanel;
    private JPanel memoryPanel;
    
    /**
     * initComponents() must run first, because it creates every label and ends with pack();
     * showing the frame before that would display an empty, unsized window. The location is set
     * after packing, so the packed size is kept and the frame opens at the given screen position.
     */
    Window() {
    	
        initComponents();
        setLocation(890,0);
        setVisible(true);
    }
   
    /**
     * Pulls each indicator from the arrays returned by Statistics, using its index constants, and
     * writes it as text into the matching label. It keeps no state between calls, so each report
     * fully replaces what the previous one showed.
     */
    void report(Statistics stats) {
    	
		this.virtualLabel.setText(
				stats.getTimeString()[Statistics.VIRTUAL]);
		this.elapsedLabel.setText(
				stats.getTimeString()[Statistics.REAL]);		
		// The average is shown plain and the instantaneous value in brackets, the same layout the
		// throughput cell uses.
		this.speedupLabel.setText(
				stats.getSpeedupString()[Statistics.AVERAGE]
				 + "   [" + stats.getSpeedupString()[Statistics.INSTANTANEOUS] + "]");				

		// Concatenating with an empty string turns the numeric event count into label text.
		this.deliveredLabel.setText(
				stats.getEvents()[Statistics.DELIVERED] + "");
		// Two counts share this cell, REMAINING first and PHASED second, joined by " - "; for
		// example, 120 and 8 show as "120 - 8".
		this.remainingLabel.setText(
				stats.getEvents()[Statistics.REMAINING] + " - " +
				stats.getEvents()[Statistics.PHASED]);
		
		// The average delivery speed is the plain value and the instantaneous one is the bracketed
		// peak, the same layout the speedup cell uses.
		long delivery = stats.getDeliverySpeed()[Statistics.AVERAGE];
		long peak = stats.getDeliverySpeed()[Statistics.INSTANTANEOUS];
		
		String unit = "/s";
		
		// Only the average decides the unit, and the peak is scaled with it, so both values always
		// share one unit. For example, an average of 25000 and a peak of 40000 give "25K/s
		// [40K/s]". An average of 9000 with a peak of 50000 stays at "9000/s [50000/s]". The
		// division is on long values, so 12345 becomes 12, truncated and not rounded.
		if (delivery >= 10*1000) {
			
			unit = "K/s";
			delivery /= 1000;
			peak /= 1000;
		}

		// The unit is repeated after the bracketed peak so the two numbers read alike.
		String speed = delivery + unit + " [" + peak + unit + "]";
		this.throughputLabel.setText(speed);
		
		// RUNNING and SIMULTANEOUS fill the running and parallelism cells; they are written as
		// plain counts with no unit.
		this.runningLabel.setText(
				stats.getThreads()[Statistics.RUNNING] + "");
		this.parallelismLabel.setText(
				stats.getThreads()[Statistics.SIMULTANEOUS] + "");
		
		// The average row is shown plain and the instantaneous row in brackets. In each row,
		// EXPECTED is printed before MAXIMUM.
		String thread = stats.getParallelism()[Statistics.AVERAGE][Statistics.EXPECTED] + " - "
		 + stats.getParallelism()[Statistics.AVERAGE][Statistics.MAXIMUM];
		thread += "  [" + stats.getParallelism()[Statistics.INSTANTANEOUS][Statistics.EXPECTED] + " - "
		 + stats.getParallelism()[Statistics.INSTANTANEOUS][Statistics.MAXIMUM] + "]";
		this.potentialLabel.setText(thread);

		// used memory
		this.usedLabel.setText(stats.getMemory()[Statistics.USED]/Statistics.MEGA + " MB");
		
		// total memory
		this.totalLabel.setText(stats.getMemory()[Statistics.TOTAL]/Statistics.MEGA + " MB");
		
		// max memory
		this.maximumLabel.setText(stats.getMemory()[Statistics.MAXMEM]/Statistics.MEGA + " MB");
    }
   
    /**
     * Creates every component first, then configures each row and adds it in order. Row order
     * follows add order under the content pane's grid, so moving a getContentPane().add call moves
     * that row on screen.
     */
    private void initComponents() {
        timePanel = new javax.swing.JPanel();
        timeCaption = new javax.swing.JLabel();
        virtualLabel = new javax.swing.JLabel();
        elapsedLabel = new javax.swing.JLabel();
        speedupLabel = new javax.swing.JLabel();
        eventsPanel = new javax.swing.JPanel();
        eventsCaption = new javax.swing.JLabel();
        deliveredLabel = new javax.swing.JLabel();
        remainingLabel = new javax.swing.JLabel();
        throughputLabel = new javax.swing.JLabel();
        threadsPanel = new javax.swing.JPanel();
        threadsCaption = new javax.swing.JLabel();
        runningLabel = new javax.swing.JLabel();
        parallelismLabel = new javax.swing.JLabel();
        potentialLabel = new javax.swing.JLabel();
        memoryPanel = new javax.swing.JPanel();
        memoryCaption = new javax.swing.JLabel();
        usedLabel = new javax.swing.JLabel();
        totalLabel = new javax.swing.JLabel();
        maximumLabel = new javax.swing.JLabel();
        buttonPanel = new javax.swing.JPanel();
        leftSpacer = new javax.swing.JLabel();
        stopButton = new javax.swing.JButton();
        rightSpacer = new javax.swing.JLabel();

        // Five rows with zero columns lets GridLayout derive the column count from the rows. The
        // third argument is a 5-pixel horizontal gap, and rows get no vertical gap.
        getContentPane().setLayout(new GridLayout(5, 0, 5, 0));

        // Disposing on close releases this frame without ending the program. Only the STOP button
        // exits the JVM.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("LS3 kernel monitor");
        setAlwaysOnTop(true);
        // Runs as the window starts closing; exitForm() disposes the frame.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                exitForm(evt);
            }
        });

        // One row of four equal cells: the caption plus the three value labels added below. Adding
        // a fifth label would make GridLayout add a column.
        timePanel.setLayout(new GridLayout(1, 4));

        timePanel.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
        timeCaption.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        timeCaption.setText("TIME");
        timeCaption.setPreferredSize(new java.awt.Dimension(50, 20));
        // JLabel is transparent by default, so without setOpaque(true) a background color would
        // not be painted. Every label here sets it.
        timeCaption.setOpaque(true);
        timePanel.add(timeCaption);

        // The white background marks the cells that report() fills, setting them apart from the
        // caption cell.
        virtualLabel.setBackground(new java.awt.Color(255, 255, 255));
        virtualLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        virtualLabel.setText("");
        // The titled border supplies the small heading for each value cell, so the label text
        // itself can hold just the number that report() writes.
        virtualLabel.setBorder(new TitledBorder(null, "virtual", 
        TitledBorder.CENTER, TitledBorder.DEFAULT_JUSTIFICATION));
        virtualLabel.setPreferredSize(new java.awt.Dimension(120, 20));
        virtualLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        virtualLabel.setOpaque(true);
        timePanel.add(virtualLabel);

        elapsedLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        elapsedLabel.setBackground(new java.awt.Color(255, 255, 255));
        elapsedLabel.setPreferredSize(new java.awt.Dimension(120, 20));
        elapsedLabel.setBorder(new TitledBorder(null, "elapsed", 
        TitledBorder.CENTER, TitledBorder.DEFAULT_JUSTIFICATION));
        elapsedLabel.setOpaque(true);
        elapsedLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        timePanel.add(elapsedLabel);

        speedupLabel.setBackground(new java.awt.Color(255, 255, 255));
        speedupLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        speedupLabel.setBorder(new TitledBorder(null, "speedup", 
        TitledBorder.CENTER, TitledBorder.DEFAULT_JUSTIFICATION));
        speedupLabel.setPreferredSize(new java.awt.Dimension(120, 20));
        speedupLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        speedupLabel.setOpaque(true);
        timePanel.add(speedupLabel);

        getContentPane().add(timePanel);

        eventsPanel.setLayout(new GridLayout(1, 4));

        eventsPanel.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
        eventsCaption.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        eventsCaption.setText("EVENTS");
        eventsCaption.setPreferredSize(new java.awt.Dimension(50, 20));
        eventsCaption.setOpaque(true);
        eventsPanel.add(eventsCaption);

        deliveredLabel.setBackground(new java.awt.Color(255, 255, 255));
        deliveredLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        deliveredLabel.setBorder(new TitledBorder(null, "delivered", 
        TitledBorder.CENTER, TitledBorder.DEFAULT_JUSTIFICATION));
        deliveredLabel.setPreferredSize(new java.awt.Dimension(120, 20));
        deliveredLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        deliveredLabel.setOpaque(true);
        eventsPanel.add(deliveredLabel);

        remainingLabel.setBackground(new java.awt.Color(255, 255, 255));
        remainingLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        remainingLabel.setBorder(new TitledBorder(null, "remaining", 
        TitledBorder.CENTER, TitledBorder.DEFAULT_JUSTIFICATION));
        remainingLabel.setPreferredSize(new java.awt.Dimension(120, 20));
        remainingLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        remainingLabel.setOpaque(true);
        eventsPanel.add(remainingLabel);

        throughputLabel.setBackground(new java.awt.Color(255, 255, 255));
        throughputLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        throughputLabel.setBorder(new TitledBorder(null, "throughput", 
        TitledBorder.CENTER, TitledBorder.DEFAULT_JUSTIFICATION));
        throughputLabel.setPreferredSize(new java.awt.Dimension(120, 20));
        throughputLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        throughputLabel.setOpaque(true);
        eventsPanel.add(throughputLabel);

        getContentPane().add(eventsPanel);

        threadsPanel.setLayout(new GridLayout(1, 4));

        threadsPanel.setBorder(new javax.swing.border.EmptyBorder(new java.awt.Insets(10, 10, 10, 10)));
        threadsCaption.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        threadsCaption.setText("THREADS");
        threadsCaption.setPreferredSize(new java.awt.Dimension(50, 20));
        threadsCaption.setOpaque(true);
        threadsPanel.add(threadsCaption);

        runningLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        runningLabel.setBackground(new java.awt.Color(255, 255, 255));
        runningLabel.setPreferredSize(new java.awt.Dimension(120, 20));
        runningLabel.setBorder(new TitledBorder(null, "running", 
        TitledBorder.CENTER, TitledBorder.DEFAULT_JUSTIFICATION));
        runningLabel.setOpaque(true);
        runningLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        threadsPanel.add(runningLabel);

        parallelismLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        parallelismLabel.setBackground(new java.awt.Color(255, 255, 255));
        parallelismLabel.setPreferredSize(new java.awt.Dimension(120, 20));
        parallelismLabel.setBorder(new TitledBorder(null, "parallelism", 
        TitledBorder.CENTER, TitledBorder.DEFAULT_JUSTIFICATION));
        parallelismLabel.setOpaque(true);
        parallelismLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        threadsPanel.add(parallelismLabel);

        potentialLabel.setBackground(new java.awt.Color(255, 255, 255));
        potentialLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        potentialLabel.setBorder(new TitledBorder(null, "potential", 
        TitledBorder.CENTER, TitledBorder.DEFAULT_JUSTIFICATION));
        potentialLabel.setPreferredSize(new java.awt.Dimension(120, 20));
        potentialLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        potentialLabel.setOpaque(true);
        threadsPanel.add(potentialLabel);

        getContentPane().add(threadsPanel);

        memoryPanel.setLayout(new GridLayout(1, 4));

        memoryPanel.setBorder(new javax.swing.border.EmptyBorder(new java.awt.Insets(10, 10, 10, 10)));
        memoryCaption.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        memoryCaption.setText("MEMORY");
        memoryCaption.setPreferredSize(new java.awt.Dimension(50, 20));
        memoryCaption.setOpaque(true);
        memoryPanel.add(memoryCaption);

        usedLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        usedLabel.setBackground(new java.awt.Color(255, 255, 255));
        usedLabel.setPreferredSize(new java.awt.Dimension(120, 20));
        usedLabel.setBorder(new TitledBorder(null, "used", 
        TitledBorder.CENTER, TitledBorder.DEFAULT_JUSTIFICATION));
        usedLabel.setOpaque(true);
        usedLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        memoryPanel.add(usedLabel);

        totalLabel.setBackground(new java.awt.Color(255, 255, 255));
        totalLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        totalLabel.setBorder(new TitledBorder(null, "total", 
        TitledBorder.CENTER, TitledBorder.DEFAULT_JUSTIFICATION));
        totalLabel.setPreferredSize(new java.awt.Dimension(120, 20));
        totalLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        totalLabel.setOpaque(true);
        memoryPanel.add(totalLabel);

        maximumLabel.setBackground(new java.awt.Color(255, 255, 255));
        maximumLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        maximumLabel.setBorder(new TitledBorder(null, "maximum", 
        TitledBorder.CENTER, TitledBorder.DEFAULT_JUSTIFICATION));
        maximumLabel.setPreferredSize(new java.awt.Dimension(120, 20));
        maximumLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        maximumLabel.setOpaque(true);
        memoryPanel.add(maximumLabel);

        getContentPane().add(memoryPanel);

        // This panel keeps JPanel's default flow layout rather than a grid, so the button keeps
        // its preferred 90x30 size instead of stretching.
        buttonPanel.setBorder(new javax.swing.border.EmptyBorder(new java.awt.Insets(10, 10, 10, 10)));
        // The spacers are empty labels of the button's own size, set on each side so the button
        // sits between them in the middle of the row.
        leftSpacer.setPreferredSize(new java.awt.Dimension(90, 30));
        buttonPanel.add(leftSpacer);

        stopButton.setText("STOP");
        stopButton.setPreferredSize(new java.awt.Dimension(90, 30));
        // Button clicks are forwarded to stopButtonActionPerformed().
        stopButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                stopButtonActionPerformed(evt);
            }
        });

        buttonPanel.add(stopButton);

        rightSpacer.setPreferredSize(new java.awt.Dimension(90, 30));
        buttonPanel.add(rightSpacer);

        getContentPane().add(buttonPanel);

        // pack() sizes the frame from the preferred sizes given above, which fixes the width of
        // each grid cell.
        pack();
    }

    /**
     * System.exit(0) ends every thread in the JVM, so this stops the whole program and not just
     * this window.
     */
    private void stopButtonActionPerformed(java.awt.event.ActionEvent evt) {

        System.exit(0);
    }

    /**
     * Only releases the frame's resources; anything else still running keeps going.
     */
    private void exitForm(java.awt.event.WindowEvent evt) {

        dispose();
    }

    /**
     * Opens the frame on its own without feeding it any Statistics, so every value label stays
     * blank.
     */
    public static void main(String args[]) { 

    	// launching the window
        new Window();
    }
}
