// Stands in for the platform's chat message annotation (a citation attached to a pushed message).
package kd.ai.gai.core.domain.dto.agent.annotations;

public class BaseAnnotation {
}
