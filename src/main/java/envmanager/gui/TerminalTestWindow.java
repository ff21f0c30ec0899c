/*
 * Swing debugging frame that launches terminals and logs each attempt in a green-on-black console
 * area. Two buttons route a two-variable environment from an EnvironmentManager through
 * TerminalLauncher as PowerShell or CMD. A third starts cmd.exe and powershell.exe directly with
 * ProcessBuilder. Every result goes through appendOutput, which queues text on the event dispatch
 * thread. The launcher-based tests then schedule a single 2-second Timer check on whether the
 * process is still alive.
 */
package envmanager.gui;

import envmanager.core.EnvironmentManager;
import envmanager.core.TerminalLauncher;
import envmanager.model.EnvironmentVariable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Test window to verify terminal launching functionality
 * This is useful for debugging terminal issues
 */
public class TerminalTestWindow extends JFrame {
    
    private JTextArea outputArea;
    private JButton testPowerShellButton;
    private JButton testCmdButton;
    private JButton testSimpleButton;
    private JButton clearButton;
    
    private EnvironmentManager environmentManager;
    private TerminalLauncher terminalLauncher;
    
    public TerminalTestWindow() {
        // Components are created first because setupLayout and setupEventHandlers dereference the
        // button and text-area fields, which are still null until initializeComponents runs.
        initializeComponents();
        setupLayout();
        setupEventHandlers();
        initializeManagers();
        
        appendOutput("Terminal Test Window initialized");
        appendOutput("System: " + System.getProperty("os.name"));
        appendOutput("Java version: " + System.getProperty("java.version"));
        appendOutput("Working directory: " + System.getProperty("user.dir"));
        appendOutput("----------------------------------------");
    }
    
    private void initializeComponents() {
        setTitle("Terminal Launch Test & Debug Tool");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(800, 600);
        // Called after setSize, so the 800x600 frame is centred on the screen rather than a
        // zero-size frame.
        setLocationRelativeTo(null);
        
        outputArea = new JTextArea();
        outputArea.setEditable(false);
        outputArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        outputArea.setBackground(Color.BLACK);
        outputArea.setForeground(Color.GREEN);
        
        testPowerShellButton = new JButton("Test PowerShell Launch");
        testCmdButton = new JButton("Test CMD Launch");
        testSimpleButton = new JButton("Test Simple CMD");
        clearButton = new JButton("Clear Output");
    }
    
    private void setupLayout() {
        setLayout(new BorderLayout());
        
        // Output area in center
        JScrollPane scrollPane = new JScrollPane(outputArea);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        add(scrollPane, BorderLayout.CENTER);
        
        // Buttons at bottom
        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.add(testPowerShellButton);
        buttonPanel.add(testCmdButton);
        buttonPanel.add(testSimpleButton);
        buttonPanel.add(clearButton);
        add(buttonPanel, BorderLayout.SOUTH);
        
        // Info panel at top
        JPanel infoPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        infoPanel.add(new JLabel("Terminal Launch Debug Tool - Check output below for details"));
        add(infoPanel, BorderLayout.NORTH);
    }
    
    private void setupEventHandlers() {
        testPowerShellButton.addActionListener(e -> testPowerShellLaunch());
        testCmdButton.addActionListener(e -> testCmdLaunch());
        testSimpleButton.addActionListener(e -> testSimpleLaunch());
        // Clearing writes the text directly instead of going through appendOutput, because action
        // listeners already run on the event dispatch thread.
        clearButton.addActionListener(e -> outputArea.setText(""));
    }
    
    private void initializeManagers() {
        // The environment holds the two test variables added below. The PATH entry's fourth
        // argument is true, so its value is marked for prepending, while TEST_VAR's is not.
        environmentManager = new EnvironmentManager();
        
        // Add some test variables
        environmentManager.addVariable(new EnvironmentVariable("TEST_VAR", "Hello_Test_Value", true, false));
        environmentManager.addVariable(new EnvironmentVariable("PATH", "C:\\Program Files\\TBtools\\bin", true, true));
        
        // Each test button sets the launcher's terminal type before launching, so a choice made by
        // an earlier click never carries over.
        terminalLauncher = new TerminalLauncher();
    }
    
    private void testPowerShellLaunch() {
        appendOutput("\n=== Testing PowerShell Launch ===");
        
        try {
            // Set terminal type
            terminalLauncher.setSelectedTerminal(TerminalLauncher.TerminalType.POWERSHELL);
            
            // Get environment
            Map<String, String> env = environmentManager.buildCustomEnvironmentMap();
            appendOutput("Environment variables to apply:");
            for (Map.Entry<String, String> entry : env.entrySet()) {
                // Long values are shortened for display only. A 150-character value prints its
                // first 100 characters followed by "...", while the map passed to the launcher
                // keeps the full value.
                appendOutput("  " + entry.getKey() + " = " + 
                    (entry.getValue().length() > 100 ? entry.getValue().substring(0, 100) + "..." : entry.getValue()));
            }
            
            // Launch terminal
            appendOutput("Launching PowerShell...");
            // Any exception from building the map, launching, or reading the process is caught
            // below and shown as an ERROR line. The stack trace also goes to standard error.
            Process process = terminalLauncher.launchTerminal(env);
            appendOutput("SUCCESS: PowerShell process created");
            appendOutput("Process ID: " + process.pid());
            appendOutput("Process alive: " + process.isAlive());
            
            // Wait a moment and check if process is still running
            Timer timer = new Timer(2000, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // exitValue throws IllegalThreadStateException while the process is running,
                    // so it is read only in the branch where isAlive is false.
                    if (process.isAlive()) {
                        appendOutput("Process still running after 2 seconds");
                    } else {
                        appendOutput("WARNING: Process terminated after 2 seconds, exit code: " + process.exitValue());
                    }
                    ((Timer)e.getSource()).stop();
                }
            });
            // A Swing Timer repeats by default. The handler stops its own Timer on the first
            // firing, so each click gives exactly one check, about 2000 ms later, on the event
            // dispatch thread.
            timer.start();
            
        } catch (Exception ex) {
            appendOutput("ERROR: " + ex.getMessage());
            ex.printStackTrace();
        }
    }
    
    /**
     * Mirrors testPowerShellLaunch with the CMD terminal type, but does not list the variables
     * before launching.
     */
    private void testCmdLaunch() {
        appendOutput("\n=== Testing CMD Launch ===");
        
        try {
            // Set terminal type
            terminalLauncher.setSelectedTerminal(TerminalLauncher.TerminalType.CMD);
            
            // Get environment
            Map<String, String> env = environmentManager.buildCustomEnvironmentMap();
            
            // Launch terminal
            appendOutput("Launching CMD...");
            Process process = terminalLauncher.launchTerminal(env);
            appendOutput("SUCCESS: CMD process created");
            appendOutput("Process ID: " + process.pid());
            appendOutput("Process alive: " + process.isAlive());
            
            // Wait a moment and check if process is still running
            Timer timer = new Timer(2000, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (process.isAlive()) {
                        appendOutput("Process still running after 2 seconds");
                    } else {
                        appendOutput("WARNING: Process terminated after 2 seconds, exit code: " + process.exitValue());
                    }
                    ((Timer)e.getSource()).stop();
                }
            });
            timer.start();
            
        } catch (Exception ex) {
            appendOutput("ERROR: " + ex.getMessage());
            ex.printStackTrace();
        }
    }
    
    private void testSimpleLaunch() {
        appendOutput("\n=== Testing Simple CMD Launch (Direct) ===");
        
        try {
            // Test direct CMD launch without terminal launcher
            appendOutput("Testing direct cmd.exe /k echo Hello...");
            
            // This bypasses TerminalLauncher and the EnvironmentManager, so the child inherits
            // this JVM's environment without TEST_VAR. The /k switch keeps cmd open after the
            // echo.
            ProcessBuilder pb = new ProcessBuilder("cmd.exe", "/k", "echo Hello World from Environment Manager!");
            Process process = pb.start();
            
            appendOutput("SUCCESS: Simple CMD process created");
            appendOutput("Process ID: " + process.pid());
            appendOutput("Process alive: " + process.isAlive());
            
            // Also test PowerShell directly
            appendOutput("\nTesting direct powershell.exe...");
            // -NoExit keeps PowerShell running after Write-Host. Because both launches share one
            // try block, a failure starting cmd.exe skips this launch entirely.
            ProcessBuilder pb2 = new ProcessBuilder("powershell.exe", "-WindowStyle", "Normal", "-NoExit", "-Command", "Write-Host 'Hello from PowerShell!' -ForegroundColor Green");
            Process process2 = pb2.start();
            
            appendOutput("SUCCESS: Simple PowerShell process created");
            appendOutput("Process ID: " + process2.pid());
            appendOutput("Process alive: " + process2.isAlive());
            
        } catch (Exception ex) {
            appendOutput("ERROR: " + ex.getMessage());
            ex.printStackTrace();
        }
    }
    
    private void appendOutput(String text) {
        // Queuing through invokeLater makes appendOutput callable from any thread. Lines appear in
        // call order because the event queue runs tasks first in, first out.
        SwingUtilities.invokeLater(() -> {
            outputArea.append(text + "\n");
            // Moving the caret to the document's end makes the scroll pane follow the newest line.
            outputArea.setCaretPosition(outputArea.getDocument().getLength());
        });
    }
    
    public static void main(String[] args) {
        // The window is built on the event dispatch thread. The look and feel is set before
        // construction so the new components use it.
        SwingUtilities.invokeLater(() -> {
            try {
                // If the system look and feel cannot be applied, the exception is swallowed and
                // Swing's default look stays in effect.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e) {
                // Use default
            }
            
            new TerminalTestWindow().setVisible(true);
        });
    }
}
