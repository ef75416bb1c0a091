package com.landavex.loja;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 2131427357;
        /** Tela do alarme. */
        public static int activity_alarme = 2131427356;

        private layout() {}
    }

    public static final class id {
        public static int web = 2131230909;
        public static int menu = 2131230826;
        public static int progresso = 2131230841;

        /** Identificadores da tela do alarme. */
        public static int confirmar = 2131230794;
        public static int pulso = 2131230842;
        public static int titulo = 2131230897;
        public static int mensagem = 2131230825;
        public static int hora = 2131230814;
        public static int barra1 = 2131230782;
        public static int barra2 = 2131230783;
        public static int barra3 = 2131230784;
        public static int pulso2 = 2131230843;

        private id() {}
    }

    public static final class drawable {
        public static int ic_logo = 2131165283;

        /** Desenhos da tela do alarme. */
        public static int botao_alarme = 2131165265;
        public static int cartao_alarme = 2131165274;
        public static int bg_alarme = 2131165264;
        public static int pulso_alarme = 2131165297;
        public static int barra_vibrar = 2131165263;
        public static int fundo_logo_alarme = 2131165275;
        public static int ic_aviso = 2131165276;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131492892;

        private string() {}
    }

    public static final class style {
        public static int Theme_Duh = 2131558666;

        private style() {}
    }
}
