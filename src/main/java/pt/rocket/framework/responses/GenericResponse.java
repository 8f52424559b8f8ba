package pt.rocket.framework.responses;

/**
 * Nests the payload one level deeper so that T sits under the data or sections key of Metadata.
 */
public class GenericResponse<T> extends BaseResponse<Metadata<T>> {
}
