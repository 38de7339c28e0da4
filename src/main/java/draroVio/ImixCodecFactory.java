package draroVio;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

/**
 * Extends a demultiplexing protocol codec factory.
 */
public final class ImixCodecFactory extends DemuxingProtocolCodecFactory
{
   /**
    * Initializes and registers message encoders and decoders.
    */
   public ImixCodecFactory()
   {
      super.register(ImixMessageDecoder.class);
      super.register(ImixMessageEncoder.class);
   }
}
