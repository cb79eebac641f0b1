/*
 * Firebase ObjectEncoder that writes a ProtoEncoderDoNotUse as one field,
 * messagingClientEventExtension, read from its getter. It holds no state, so the single shared
 * INSTANCE serves every call.
 */
package unnamed;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.messaging.ProtoEncoderDoNotUse;

import java.io.IOException;

public final class MessagingClientEventExtensionEncoder implements ObjectEncoder {
    public static final MessagingClientEventExtensionEncoder INSTANCE = new MessagingClientEventExtensionEncoder();
    /**
     * The descriptor is built once and reused on every encode.
     */
    public static final FieldDescriptor descriptor = FieldDescriptor.of("messagingClientEventExtension");

    @Override
    public final void encode(Object value, Object encoderContext) throws IOException {
        // The value must be a ProtoEncoderDoNotUse. Any other type throws ClassCastException here.
        ProtoEncoderDoNotUse protoEncoderDoNotUse = (ProtoEncoderDoNotUse) value;
        ((ObjectEncoderContext) encoderContext).add(descriptor, protoEncoderDoNotUse.getMessagingClientEventExtension());
    }
}
