/*
 * Serves the /load.api endpoint, which builds an McApiPackEx and sends its toString text back as
 * an HTML body.
 */
package tech.ixnolio.mcore.buzz;

import java.nio.charset.StandardCharsets;

import tech.ixnolio.IContext;
import tech.ixnolio.ist.annotation.Ist;
import tech.ixnolio.ist.annotation.IstService;
import tech.ixnolio.mcore.handle.McApiPackEx;

/**
 * <pre>
 * 接口管理
 * 
 * </pre>
 */
@IstService
public class ApiBuzz {
    /**
     * 加载API接口 <br>
     * /load.api
     * 
     * @param context 接口上下文
     */
    @Ist(sid = "/load.api")
    public void loadApi(IContext context) {
        McApiPackEx mpx = new McApiPackEx();
        // The text is encoded as UTF-8 to match the charset named in the content type.
        context.send(mpx.toString().getBytes(StandardCharsets.UTF_8), "text/html;charset=UTF-8");
    }

}
