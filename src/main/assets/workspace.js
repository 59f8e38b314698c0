// The page's half of the app bridge: posts the page's requests to the app as JSON.
(()=>{
  if(window.AlphaRapidApp||!window.AlphaRapidNative)return;
  const post=m=>AlphaRapidNative.postMessage(JSON.stringify(m));
  window.AlphaRapidApp={
    print:()=>post({type:'print'}),
    menu:()=>post({type:'menu'}),
    display:()=>post({type:'display'}),
    permissions:()=>post({type:'permissions'}),
    branch:b=>post({type:'branch',branch:String(b)}),
    voiceScribeBusy:active=>post({type:'voiceScribe',active:!!active}),
    speech:(action,options)=>post(Object.assign({type:'speech',action},options||{}))
  };
})()
