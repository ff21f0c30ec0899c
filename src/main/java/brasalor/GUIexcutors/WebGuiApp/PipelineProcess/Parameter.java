package brasalor.GUIexcutors.WebGuiApp.PipelineProcess;

/**
 * One parameter of a pipeline node, as read by Gson from the editor's JSON.
 */
public class Parameter {

    private String name;
    private String value;

    @Override
    public String toString() {
        return "Parameter{name=" + name + ", value=" + value + '}';
    }
}
